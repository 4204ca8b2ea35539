/*
 * Holds string identifiers for events and custom commands as public constants, and each value is
 * the exact text of its own name. Because they are static final strings set from literals, they
 * are compile-time constants that the compiler copies into calling classes, so a changed value
 * only reaches callers that are recompiled. There is no behaviour or state here.
 */
package com.melraro.android.library;

public class TSEventEx
{
	/**
	 * Matching code can compare incoming text with either the constant or the same literal, since
	 * both hold identical characters; renaming a constant without changing its string keeps those
	 * matches working.
	 */
	public static final String E_CUS_BroadcastInfo = "E_CUS_BroadcastInfo";
	public static final String E_CUS_RequestCall = "E_CUS_RequestCall";
	public static final String E_CUS_CancelCall = "E_CUS_CancelCall";
	public static final String E_CUS_CutCall = "E_CUS_CutCall";
	public static final String E_CUS_PushVideo = "E_CUS_PushVideo";
	public static final String E_CUS_SyncInfo = "E_CUS_SyncInfo";
	public static final String E_IV_SaveSnapshotOver = "E_IV_SaveSnapshotOver";
	public static final String E_IV_RecordError = "E_IV_RecordError";

	// 当前Team 讲话状态发生变化
	public static final String E_OA_TeamTalkStatusChanged = "E_OA_TeamTalkStatusChanged";

	public static final String E_CUS_RequestPreview = "E_CUS_RequestPreview";
	public static final String E_CUS_ResponsePreview = "E_CUS_ResponsePreview";
	public static final String E_CUS_UploadFileComplete = "E_CUS_UploadFileComplete";
	public static final String E_CUS_ForbidSpeak = "E_CUS_ForbidSpeak";
	public static final String E_CUS_StartSpeakRequest = "E_CUS_StartSpeakRequest";
	public static final String E_CUS_StartSpeakResponse = "E_CUS_StartSpeakResponse";
	public static final String E_CUS_ResponseCall = "E_CUS_ResponseCall";

	/**
	 * The E_CUSTOM_CMD_ group follows the same rule as the constants above, so changing a string
	 * here changes which text an equality check against the constant accepts.
	 */
	public static final String E_CUSTOM_CMD_MessageSended = "E_CUSTOM_CMD_MessageSended";

	public static final String E_CUSTOM_CMD_AcquireSpeakRights = "E_CUSTOM_CMD_AcquireSpeakRights";

	public static final String E_CUSTOM_CMD_ReleaseSpeakRights = "E_CUSTOM_CMD_ReleaseSpeakRights";

	public static final String E_CUSTOM_CMD_ApplySpeakRights = "E_CUSTOM_CMD_ApplySpeakRights";

	public static final String E_CUSTOM_CMD_UploadVideo = "E_CUSTOM_CMD_UploadVideo";

	public static final String E_CUSTOM_CMD_SyncMediaInfo = "E_CUSTOM_CMD_SyncMediaInfo";

	public static final String E_CUSTOM_CMD_ForceBreak = "E_CUSTOM_CMD_ForceBreak";

	public static final String E_CUSTOM_CMD_ForceInsert = "E_CUSTOM_CMD_ForceInsert";

	public static final String E_CUSTOM_CMD_SyncTeamTalkInfo = "E_CUSTOM_CMD_SyncTeamTalkInfo";

	/**
	 * Request and Response variants are separate, unrelated values; nothing in this class pairs a
	 * request with its response, so that pairing is left to the code that uses them.
	 */
	public static final String E_CUSTOM_CMD_QueryCUTalkingWithPURequest = "E_CUSTOM_CMD_QueryCUTalkingWithPURequest";

	public static final String E_CUSTOM_CMD_QueryCUTalkingWithPUResponse = "E_CUSTOM_CMD_QueryCUTalkingWithPUResponse";

	public static final String E_CUSTOM_CMD_InviteToP2PTalkRequest = "E_CUSTOM_CMD_InviteToP2PTalkRequest";

	public static final String E_CUSTOM_CMD_InviteToP2PTalkResponse = "E_CUSTOM_CMD_InviteToP2PTalkResponse";

	public static final String E_CUSTOM_CMD_StartP2PTalkFeedback = "E_CUSTOM_CMD_StartP2PTalkFeedback";

	public static final String E_CUSTOM_CMD_StopP2PTalk = "E_CUSTOM_CMD_StopP2PTalk";

	public static final String E_CUSTOM_CMD_ActivateP2PTalk = "E_CUSTOM_CMD_ActivateP2PTalk";

}
