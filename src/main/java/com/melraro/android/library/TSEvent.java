/*
 * Represents one event received as an XML message and carries it between Android components
 * through a Parcel. The static from() walks a fixed element layout: a root whose Type attribute
 * must be "Event", an event element as the root's first child element, a source element as its
 * first child, a resource element under the source, and a description element as the source's next
 * sibling. The Parcel constructor and writeToParcel share one field order (source, ID, time,
 * ignore flag, level name, description text), so a change to either must be made to both. The long
 * list of string constants names event types; nothing in this class compares against them.
 */
package com.melraro.android.library;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Built either by from() for an incoming message or by the Parcel constructor on the receiving
 * side; the public fields are read and written directly by callers.
 */
public class TSEvent implements Parcelable {
    private static final String TAG = TSEvent.class.getSimpleName();
    /**
     * Key string exposed for callers; this class itself never reads it.
     */
    public static final String EXTRA_EVENT="extra-event";

    /**
     * Holds where an event came from: the source ID and numeric type from the source element, plus
     * the resource's type, index, name and description from the element beneath it, all kept as
     * raw attribute text except mSrcType.
     */
    public static class EventSrc implements Parcelable {
        public int mSrcType;
        public String mSrcID;
        public String mResType;
        public String mResIdx;
        public String mResName;
        public String mResDesc;

        public EventSrc(){}

        /**
         * Reads the fields in exactly the order writeToParcel below writes them; swapping any two
         * string reads would silently put values in the wrong fields, since they share one type.
         */
        private EventSrc(Parcel in) {
            mSrcType = in.readInt();
            mSrcID = in.readString();
            mResType = in.readString();
            mResIdx = in.readString();
            mResName = in.readString();
            mResDesc = in.readString();
        }

        @Override
        public int describeContents() {
            // Zero means no special objects such as file descriptors are in the parcel.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order here (type, ID, resource type, index, name, description) is the contract
            // with the private constructor above.
            dest.writeInt(mSrcType);
            dest.writeString(mSrcID);
            dest.writeString(mResType);
            dest.writeString(mResIdx);
            dest.writeString(mResName);
            dest.writeString(mResDesc);
        }

        /**
         * Android finds this field by name when unparceling; TSEvent's Parcel constructor relies
         * on it through readParcelable.
         */
        public static final Creator<EventSrc> CREATOR = new Creator<EventSrc>() {
            @Override
            public EventSrc createFromParcel(Parcel in) {
                return new EventSrc(in);
            }

            @Override
            public EventSrc[] newArray(int size) {
                // Returns an array of nulls of the requested size, as the Creator contract
                // expects.
                return new EventSrc[size];
            }
        };
    }

    /**
     * Levels are matched by exact name through Level.valueOf, so the Level attribute must match
     * the constant's spelling and case, for example "Alarm" and not "alarm"; from() maps any other
     * text to Unkown.
     */
    public enum Level {
        Notify,
        Alarm,
        Fault,
        Unkown
    }

    /**
     * Each constant's value equals its own field name, so the fields can be compared against event
     * IDs taken from messages; they are grouped by the prefix before the second underscore.
     */
    public static final String E_CUSTOM_DeleteUser="E_CUSTOM_DeleteUser";
    public static final String E_CUSTOM_AddUser="E_CUSTOM_AddUser";
    public static final String E_CUSTOM_UpdateUser="E_CUSTOM_UpdateUser";

    public static final String E_CUSTOM_AddLogicGroupNode="E_CUSTOM_AddLogicGroupNode";
    public static final String E_CUSTOM_UpdateLogicGroupNode="E_CUSTOM_UpdateLogicGroupNode";
    public static final String E_CUSTOM_RemoveLogicGroupNode="E_CUSTOM_RemoveLogicGroupNode";
    public static final String E_CUSTOM_UpdateLogicGroupResource="E_CUSTOM_UpdateLogicGroupResource";
    public static final String E_CUSTOM_UpdateResourceInfo="E_CUSTOM_UpdateResourceInfo";

    public static final String E_CUSTOM_ConnectionBreakOff="E_CUSTOM_ConnectionBreakOff";


    public static final String E_CUSTOM_ManualAlert="E_CUSTOM_ManualAlert";


    public static final String E_PLATFORM_GenerateTimer = "E_PLATFORM_GenerateTimer";
    public static final String E_PLATFORM_GeneratePeriodicalTimer = "E_PLATFORM_GeneratePeriodicalTimer";

    public static final String E_CU_Online = "E_CU_Online";
    public static final String E_CU_Offline = "E_CU_Offline";
    public static final String E_CU_PasswordError = "E_CU_PasswordError";

    public static final String E_USER_Added = "E_USER_Added";
    public static final String E_USER_Deleted = "E_USER_Deleted";
    public static final String E_USER_PriorityChanged = "E_USER_PriorityChanged";
    public static final String E_USER_PasswordChanged = "E_USER_PasswordChanged";
    public static final String E_USER_ActiveStatusChanged = "E_USER_ActiveStatusChanged";
    public static final String E_USER_MaxSessionNumChanged = "E_USER_MaxSessionNumChanged";

    public static final String E_OV_VideoBindedOffline = "E_OV_VideoBindedOffline";
    public static final String E_OV_VideoBindedChanged = "E_OV_VideoBindedChanged";

    public static final String E_IVS_Aoi = "E_IVS_Aoi";
    public static final String E_IVS_Tripwire = "E_IVS_Tripwire";
    public static final String E_IVS_DoubleTripwire = "E_IVS_DoubleTripwire";
    public static final String E_IVS_HumanCount = "E_IVS_HumanCount";
    public static final String E_IVS_Transboundary = "E_IVS_Transboundary";
    public static final String E_IVS_Aoi_AUTO = "E_IVS_Aoi_AUTO";
    public static final String E_IVS_Tripwire_AUTO = "E_IVS_Tripwire_AUTO";
    public static final String E_IVS_DoubleTripwire_AUTO = "E_IVS_DoubleTripwire_AUTO";
    public static final String E_IVS_HumanCount_AUTO = "E_IVS_HumanCount_AUTO";
    public static final String E_IVS_Transboundary_AUTO = "E_IVS_Transboundary_AUTO";

    public static final String E_IVS_FaceDetect = "E_IVS_FaceDetect";
    public static final String E_IVS_FatigueDetect = "E_IVS_FatigueDetect";
    public static final String E_IVS_FaceRecognition = "E_IVS_FaceRecognition";
    public static final String E_IVS_PlateLicenseRecognise = "E_IVS_PlateLicenseRecognise";

    public static final String E_IVS_FaceDetect_AUTO = "E_IVS_FaceDetect_AUTO";
    public static final String E_IVS_FatigueDetect_AUTO = "E_IVS_FatigueDetect_AUTO";
    public static final String E_IVS_FaceRecognition_AUTO = "E_IVS_FaceRecognition_AUTO";
    public static final String E_IVS_PlateLicenseRecognise_AUTO = "E_IVS_PlateLicenseRecognise_AUTO";

    public static final String E_IVS_ColorCast = "E_IVS_ColorCast";
    public static final String E_IVS_BrightnessAbnormal = "E_IVS_BrightnessAbnormal";
    public static final String E_IVS_TurnCamera = "E_IVS_TurnCamera";
    public static final String E_IVS_ContrastAbnormal = "E_IVS_ContrastAbnormal";
    public static final String E_IVS_HighNoise = "E_IVS_HighNoise";
    public static final String E_IVS_ScreenScrolling = "E_IVS_ScreenScrolling";
    public static final String E_IVS_PictureDither = "E_IVS_PictureDither";
    public static final String E_IVS_SharpnessAbnormal = "E_IVS_SharpnessAbnormal";
    public static final String E_IVS_VideoLost = "E_IVS_VideoLost";
    public static final String E_IVS_Covered = "E_IVS_Covered";
    public static final String E_IVS_SceneChange = "E_IVS_SceneChange";
    public static final String E_IVS_PictureFreezen = "E_IVS_PictureFreezen";

    public static final String E_IVS_ColorCast_AUTO = "E_IVS_ColorCast_AUTO";
    public static final String E_IVS_BrightnessAbnormal_AUTO = "E_IVS_BrightnessAbnormal_AUTO";
    public static final String E_IVS_TurnCamera_AUTO = "E_IVS_TurnCamera_AUTO";
    public static final String E_IVS_ContrastAbnormal_AUTO = "E_IVS_ContrastAbnormal_AUTO";
    public static final String E_IVS_HighNoise_AUTO = "E_IVS_HighNoise_AUTO";
    public static final String E_IVS_ScreenScrolling_AUTO = "E_IVS_ScreenScrolling_AUTO";
    public static final String E_IVS_PictureDither_AUTO = "E_IVS_PictureDither_AUTO";
    public static final String E_IVS_SharpnessAbnormal_AUTO = "E_IVS_SharpnessAbnormal_AUTO";
    public static final String E_IVS_VideoLost_AUTO = "E_IVS_VideoLost_AUTO";
    public static final String E_IVS_Covered_AUTO = "E_IVS_Covered_AUTO";
    public static final String E_IVS_SceneChange_AUTO = "E_IVS_SceneChange_AUTO";
    public static final String E_IVS_PictureFreezen_AUTO = "E_IVS_PictureFreezen_AUTO";

    public static final String E_IVS_ColorCast_Warning = "E_IVS_ColorCast_Warning";
    public static final String E_IVS_BrightnessAbnormal_Warning = "E_IVS_BrightnessAbnormal_Warning";
    public static final String E_IVS_TurnCamera_Warning = "E_IVS_TurnCamera_Warning";
    public static final String E_IVS_ContrastAbnormal_Warning = "E_IVS_ContrastAbnormal_Warning";
    public static final String E_IVS_HighNoise_Warning = "E_IVS_HighNoise_Warning";
    public static final String E_IVS_ScreenScrolling_Warning = "E_IVS_ScreenScrolling_Warning";
    public static final String E_IVS_PictureDither_Warning = "E_IVS_PictureDither_Warning";
    public static final String E_IVS_SharpnessAbnormal_Warning = "E_IVS_SharpnessAbnormal_Warning";
    public static final String E_IVS_VideoLost_Warning = "E_IVS_VideoLost_Warning";
    public static final String E_IVS_Covered_Warning = "E_IVS_Covered_Warning";
    public static final String E_IVS_PictureFreezen_Warning = "E_IVS_PictureFreezen_Warning";

    public static final String E_IVS_ColorCast_Warning_AUTO = "E_IVS_ColorCast_Warning_AUTO";
    public static final String E_IVS_BrightnessAbnormal_Warning_AUTO = "E_IVS_BrightnessAbnormal_Warning_AUTO";
    public static final String E_IVS_TurnCamera_Warning_AUTO = "E_IVS_TurnCamera_Warning_AUTO";
    public static final String E_IVS_ContrastAbnormal_Warning_AUTO = "E_IVS_ContrastAbnormal_Warning_AUTO";
    public static final String E_IVS_HighNoise_Warning_AUTO = "E_IVS_HighNoise_Warning_AUTO";
    public static final String E_IVS_ScreenScrolling_Warning_AUTO = "E_IVS_ScreenScrolling_Warning_AUTO";
    public static final String E_IVS_PictureDither_Warning_AUTO = "E_IVS_PictureDither_Warning_AUTO";
    public static final String E_IVS_SharpnessAbnormal_Warning_AUTO = "E_IVS_SharpnessAbnormal_Warning_AUTO";
    public static final String E_IVS_VideoLost_Warning_AUTO = "E_IVS_VideoLost_Warning_AUTO";
    public static final String E_IVS_Covered_Warning_AUTO = "E_IVS_Covered_Warning_AUTO";
    public static final String E_IVS_PictureFreezen_Warning_AUTO = "E_IVS_PictureFreezen_Warning_AUTO";

    public static final String E_ST_StartMove = "E_ST_StartMove";
    public static final String E_ST_StopMove = "E_ST_StopMove";
    public static final String E_ST_OverSpeed = "E_ST_OverSpeed";
    public static final String E_ST_FatigueDriving = "E_ST_FatigueDriving";
    public static final String E_ST_StationLinger = "E_ST_StationLinger";
    public static final String E_ST_DepartStation = "E_ST_DepartStation";
    public static final String E_ST_ArriveStation = "E_ST_ArriveStation";
    public static final String E_ST_ACCStatusChanged = "E_ST_ACCStatusChanged";
    public static final String E_ST_VehicleCollision = "E_ST_VehicleCollision";
    public static final String E_ST_VehicleRollover = "E_ST_VehicleRollover";
    public static final String E_ST_VehicleRolloverWarning = "E_ST_VehicleRolloverWarning";
    public static final String E_ST_VehicleBrakes = "E_ST_VehicleBrakes";
    public static final String E_ST_BTStatusChanged = "E_ST_BTStatusChanged";
    public static final String E_ST_CustomManualNotify = "E_ST_CustomManualNotify";
    public static final String E_ST_InfraredBodyAlarm = "E_ST_InfraredBodyAlarm";
    public static final String E_ST_WirelessAlarmIn = "E_ST_WirelessAlarmIn";
    public static final String E_ST_EmergentAlert = "E_ST_EmergentAlert";
    public static final String E_ST_RTCFault = "E_ST_RTCFault";
    public static final String E_ST_UnusableTimeAlert = "E_ST_UnusableTimeAlert";
    public static final String E_ST_BLEScanned = "E_ST_BLEScanned";

    public static final String E_GS_GPSDataUpdate = "E_GS_GPSDataUpdate";


    public static final String E_SC_DiskSpaceLack = "E_SC_DiskSpaceLack";
    public static final String E_SC_DiskSpaceFull = "E_SC_DiskSpaceFull";
    public static final String E_SC_DiskSpaceLackRelease = "E_SC_DiskSpaceLackRelease";
    public static final String E_SC_DiskSpaceFullRelease = "E_SC_DiskSpaceFullRelease";
    public static final String E_SC_AccountSpaceLack = "E_SC_AccountSpaceLack";
    public static final String E_SC_AccountSpaceFull = "E_SC_AccountSpaceFull";
    public static final String E_SC_AccountSpaceLackRelease = "E_SC_AccountSpaceLackRelease";
    public static final String E_SC_AccountSpaceFullRelease = "E_SC_AccountSpaceFullRelease";

    public static final String E_LAS_SendAlert = "E_LAS_SendAlert";
    public static final String E_LAS_SendMessage = "E_LAS_SendMessage";
    public static final String E_LAS_PositionInMap = "E_LAS_PositionInMap";
    public static final String E_LAS_ViewThroughAnyWindow = "E_LAS_ViewThroughAnyWindow";
    public static final String E_LAS_ViewThroughMainWindow = "E_LAS_ViewThroughMainWindow";

    public static final String E_GPS_InERailAlarm = "E_GPS_InERailAlarm";
    public static final String E_GPS_OutERailAlarm = "E_GPS_OutERailAlarm";
    public static final String E_GPS_LineDepart = "E_GPS_LineDepart";
    public static final String E_GPS_LineBarge = "E_GPS_LineBarge";
    public static final String E_GPS_LowSpeed = "E_GPS_LowSpeed";

    public static final String E_SG_UserStorageSpaceFull = "E_SG_UserStorageSpaceFull";
    public static final String E_SG_UserStorageSpaceLack = "E_SG_UserStorageSpaceLack";
    public static final String E_SG_DiskSpaceLack = "E_SG_DiskSpaceLack";
    public static final String E_SG_DiskSpaceFull = "E_SG_DiskSpaceFull";
    public static final String E_SG_DiskSpaceLackRelease = "E_SG_DiskSpaceLackRelease";
    public static final String E_SG_DiskSpaceFullRelease = "E_SG_DiskSpaceFullRelease";
    public static final String E_SG_DiskError = "E_SG_DiskError";
    public static final String E_SG_StartFileSystemFailed = "E_SG_StartFileSystemFailed";

    public static final String E_PTZ_LockStatusChanged = "E_PTZ_LockStatusChanged";

    public static final String E_IDL_AlertIn = "E_IDL_AlertIn";

    public static final String E_NU_Online = "E_NU_Online";
    public static final String E_NU_Offline = "E_NU_Offline";
    public static final String E_NU_Added = "E_NU_Added";
    public static final String E_NU_Deleted = "E_NU_Deleted";

    public static final String E_PU_Online = "E_PU_Online";
    public static final String E_PU_Offline = "E_PU_Offline";
    public static final String E_PU_Added = "E_PU_Added";
    public static final String E_PU_Deleted = "E_PU_Deleted";

    public static final String E_OA_StatusChanged = "E_OA_StatusChanged";
    public static final String E_IV_SignalLost = "E_IV_SignalLost";
    public static final String E_IV_SignalResumed = "E_IV_SignalResumed";
    public static final String E_IV_CoverDetected = "E_IV_CoverDetected";
    public static final String E_IV_MotionDetected = "E_IV_MotionDetected";
    public static final String E_IV_ChannelChanged = "E_IV_ChannelChanged";

    public static final String E_ODL_StatusChanged = "E_ODL_StatusChanged";

    public static final String E_EC_TaskIssued = "E_EC_TaskIssued";
    public static final String E_EC_TalkEstablished = "E_EC_TalkEstablished";
    public static final String E_EC_UserAddedToGroup = "E_EC_UserAddedToGroup";
    public static final String E_EC_UserRemovedFromGroup = "E_EC_UserRemovedFromGroup";
    public static final String E_EC_TalkRemoved = "E_EC_TalkRemoved";
    public static final String E_EC_GroupRemoved = "E_EC_GroupRemoved";
    public static final String E_EC_UserPushVideo = "E_EC_UserPushVideo";
    public static final String E_EC_UserCancelPushVideo = "E_EC_UserCancelPushVideo";


    /**
     * The only constant here that starts with C_ instead of E_; it is kept as written.
     */
    public static final String C_EC_RequestVideo = "C_EC_RequestVideo";
    public static final String E_EC_AnswerVideo  = "E_EC_AnswerVideo";

    public static final String E_EC_InviteTalk = "E_EC_InviteTalk";
    public static final String E_EC_AnswerTalk = "E_EC_AnswerTalk";

    public static final String E_EC_InviteVideo = "E_EC_InviteVideo";
    public static final String E_EC_UserOnline = "E_EC_UserOnline";
    public static final String E_EC_UserOffline = "E_EC_UserOffline";

    public static final String E_EC_VideoStarted = "E_EC_VideoStarted";
    public static final String E_EC_VideoStopped = "E_EC_VideoStopped";

    public static final String E_EC_GroupMessage = "E_EC_GroupMessage";
    public static final String E_EC_UserMessage = "E_EC_UserMessage";

    public static final String E_EC_GPSDataUpdate = "E_EC_GPSDataUpdate";

    public static final String E_MR_MeetingRoomCreated = "E_MR_MeetingRoomCreated";
    public static final String E_MR_EnterMeetingRoom = "E_MR_EnterMeetingRoom";
    public static final String E_MR_MeetingRoomClosed = "E_MR_MeetingRoomClosed";
    public static final String E_MR_LeaveMeetingRoom = "E_MR_LeaveMeetingRoom";
    public static final String E_MR_SpeechExcitationNotice = "E_MR_SpeechExcitationNotice";

    public static final String E_CUSTOM_MR_RefuseToJoin = "E_CUSTOM_MR_RefuseToJoin";
    public static final String E_CUSTOM_MR_InviteToJoin = "E_CUSTOM_MR_InviteToJoin";

    public static final String E_CUSTOM_MR_SyncSpeaker = "E_CUSTOM_MR_SyncSpeaker";
    public static final String E_CUSTOM_MR_ApplyToSpeakRequest = "E_CUSTOM_MR_ApplyToSpeakRequest";
    public static final String E_CUSTOM_MR_ApplyToSpeakResponse = "E_CUSTOM_MR_ApplyToSpeakResponse";

    public static final String E_CUSTOM_MR_SyncVideo = "E_CUSTOM_MR_SyncVideo";
    public static final String E_CUSTOM_MR_SyncMemberInfo = "E_CUSTOM_MR_SyncMemberInfo";

    public static final String E_EC_UserPulledIntoMeeting = "E_EC_UserPulledIntoMeeting";
    public static final String E_EC_MeetingStarted = "E_EC_MeetingStarted";

    public static final String E_EC_MeetingStopped = "E_EC_MeetingStopped";
    public static final String E_EC_UserEnterMeeting = "E_EC_UserEnterMeeting";

    public static final String E_EC_UserLeaveMeeting = "E_EC_UserLeaveMeeting";
    public static final String E_EC_MeetingUserSpeakStatusUpdate = "E_EC_MeetingUserSpeakStatusUpdate";
    public static final String E_CUSTOM_MR_SwitchMode = "E_CUSTOM_MR_SwitchMode";

    /**
     * Leaves mLevel, mID and mDesc null, mTime at 0 and mIgnore false; only mSrc starts filled,
     * with an empty EventSrc from its field initializer.
     */
    public TSEvent() {
    }


    /**
     * True only when the Ignore attribute parses to exactly 1; values such as 0 or 2 give false.
     */
    public boolean mIgnore;
    /**
     * Set on every successful from() call, falling back to Unkown, and written to the parcel
     * through toString().
     */
    public Level mLevel;
    /**
     * Created up front so from() can assign the source fields directly without building a new
     * EventSrc.
     */
    public EventSrc mSrc = new EventSrc();
    public String mID;
    /**
     * Parsed as a long from the Time attribute text; the unit is whatever the sender used.
     */
    public long mTime;
    /**
     * Kept as a DOM element; across a parcel it travels as text and is parsed back into a new
     * element.
     */
    public Element mDesc;

    /**
     * Returns null instead of throwing when the message is not an event or any step of parsing
     * throws, so callers must check the result. Example: an event element with ID="x",
     * Time="1700", Ignore="0", Level="Alarm", a source element with ID="s1" Type="2", and a
     * resource element with Name="cam" Idx="0" yields mID "x", mTime 1700, mIgnore false, mLevel
     * Alarm, mSrc.mSrcID "s1", mSrc.mSrcType 2, mResName "cam" and mResIdx "0".
     */
    public static TSEvent from(String evtstr) {
        try {
            TSEvent evt = new TSEvent();
            Element root = XMLHelper.parseXML(evtstr);
            // The literal goes first in equals; a root without Type="Event" is logged and rejected
            // before any child is read.
            if (!"Event".equals(root.getAttribute("Type"))) {
                Log.w(TAG, String.format("received unformated message:\n%s", evtstr));
                return null;
            }
            // Only the first child element is treated as the event; any later siblings of it under
            // the root are ignored.
            Element node = XMLHelper.getFirstChildElement(root);

            evt.mID = node.getAttribute("ID");
            // DOM getAttribute returns an empty string for a missing attribute, so a missing or
            // non-numeric Time throws NumberFormatException, which the outer catch turns into a
            // null result.
            evt.mTime = Long.parseLong(node.getAttribute("Time"));
            // Ignore is parsed as an int first, so "true" or an empty value throws and discards
            // the whole event, while any number other than 1 means false.
            evt.mIgnore = Integer.parseInt(node.getAttribute("Ignore")) == 1;
            // Level has its own try so that a bad level does not discard the event: valueOf throws
            // IllegalArgumentException for text such as "" or "Warning", and the event is kept
            // with Unkown.
            try {
                evt.mLevel = Level.valueOf(node.getAttribute("Level"));
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, String.format("received unformated message:\n%s", evtstr));
                evt.mLevel = Level.Unkown;
            }
            // The source is the event element's first child element; the description is looked for
            // only after it, so the source must come first.
            Element srcNode = XMLHelper.getFirstChildElement(node);
            evt.mSrc.mSrcID = srcNode.getAttribute("ID");
            // mSrcType is the only numeric source field; a missing or non-numeric Type makes
            // from() return null.
            evt.mSrc.mSrcType = Integer.parseInt(srcNode.getAttribute("Type"));

            //parse resource info
            Element resNode = XMLHelper.getFirstChildElement(srcNode);
            // All four resource attributes are stored as raw text; Idx is not converted to a
            // number, so any value, including an empty one for a missing attribute, is accepted.
            evt.mSrc.mResType = resNode.getAttribute("Type");
            evt.mSrc.mResName = resNode.getAttribute("Name");
            evt.mSrc.mResIdx = resNode.getAttribute("Idx");
            evt.mSrc.mResDesc = resNode.getAttribute("Desc");

            // The description is whatever element follows the source; it is kept as a reference
            // into the parsed document, not copied.
            evt.mDesc = XMLHelper.getNextSibling(srcNode);

            return evt;
        } catch (Exception e) {
            Log.w(TAG, String.format("received unformated message:\n%s", evtstr));
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads fields in the order writeToParcel writes them: source, ID, time, ignore byte, level
     * name, description text.
     */
    protected TSEvent(Parcel in) {
        // Uses EventSrc's class loader so readParcelable can resolve the class name that
        // writeParcelable stored before the source's fields.
        mSrc = in.readParcelable(EventSrc.class.getClassLoader());
        mID = in.readString();
        mTime = in.readLong();
        // Mirrors writeToParcel, which writes 1 for true and 0 for false.
        mIgnore = in.readByte() == 1;
        // valueOf accepts the text because writeToParcel wrote mLevel.toString(), which for this
        // enum is the constant's name.
        mLevel = Level.valueOf(in.readString());
        // Element is not Parcelable, so the description travels as XML text and is parsed back
        // here; if parsing fails with any of the three caught exceptions, mDesc stays null and the
        // other fields are kept.
        try {
            mDesc = XMLHelper.parseXML(in.readString());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Android looks this field up by name to rebuild a TSEvent from a parcel.
     */
    public static final Creator<TSEvent> CREATOR = new Creator<TSEvent>() {
        @Override
        public TSEvent createFromParcel(Parcel in) {
            return new TSEvent(in);
        }

        @Override
        public TSEvent[] newArray(int size) {
            // Gives an array of nulls of the requested length.
            return new TSEvent[size];
        }
    };

    @Override
    public int describeContents() {
        // Nothing here needs special parcel handling such as file descriptors, so zero is
        // returned.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records EventSrc's class name and then calls its writeToParcel, which
        // the matching readParcelable in the constructor relies on.
        dest.writeParcelable(mSrc, flags);
        dest.writeString(mID);
        dest.writeLong(mTime);
        // The boolean is written as one byte, 1 or 0, which the constructor turns back into a
        // boolean by testing for 1.
        dest.writeByte((byte) (mIgnore ? 1 : 0));
        // Writes the enum name so the constructor can rebuild the level with Level.valueOf.
        dest.writeString(mLevel.toString());
        // The description is written as serialized XML text, the form the constructor passes to
        // parseXML.
        dest.writeString(XMLHelper.node2string(mDesc));
    }
}
