/*
 * Shows a scrolling list of topics with their images, short videos, discusses and likes, read from
 * a local SQLite topic table that saveTopics fills from the server's /topics endpoint. Each load
 * or refresh queries that table again and hands the new Cursor to both the activity and
 * TopicClickListener through swapCursor. Because the activity and the listener share one cursor
 * and both move it, every reader positions it before reading. Like taps go over the socket with a
 * SupportCallback ack, local broadcasts redraw or reload single rows, and results from the send,
 * detail and reply screens redraw or reload the affected topic.
 */
package com.melraro.android.babyonline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaCodec;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.ext.okhttp.OkHttpDataSource;
import com.melraro.android.CursorListFragment;
import com.melraro.android.TopicDetailActivity;
import com.melraro.android.WebViewActivity;
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper;
import com.melraro.android.babyonline.data.Discuss;
import com.melraro.android.babyonline.data.Like;
import com.melraro.android.babyonline.data.Person;
import com.melraro.android.babyonline.data.Topic;
import com.melraro.android.babyonline.fragment.ImageGalleryActivity;
import com.melraro.android.babyonline.fragment.ShortVideoFragment;
import com.melraro.android.kfkt.R;
import com.melraro.android.log.DigestUtil;

import com.bumptech.glide.request.target.Target;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicsActivity extends CursorListFragment implements IndexChangeListener {


	/**
	 * Taken from the extra_user_index extra; 0 turns off auto loading and finishes the activity in
	 * onCreate. Compared with sender and like user indexes to mark the user's own discusses and
	 * likes.
	 */
	private int userIndex;
	private int classIndex;
	private int schoolIndex;
	private TopicClickListener topicListener;
	private SocketServiceBinder socketConnector;
	private String baseUrl;
	private BroadcastReceiver receiver;
	private IWXAPI wxApi;
	/**
	 * my_index of a topic to scroll to when the first non-empty cursor arrives; onProgress resets
	 * it to 0 so later loads do not scroll again.
	 */
	private int displayedLocation;
	/**
	 * False when the stored key-topic-extra JSON has allowed_to_discuss 0; onBindItem then hides
	 * every reply button.
	 */
	private boolean discussAllowed;


	/**
	 * Click tag of one discuss TextView: the topic cursor position when the line was drawn and the
	 * discuss row's _id, which TopicClickListener uses to return to the topic and reply to that
	 * discuss.
	 */
	public static class DiscussTag extends RecyclerView.ViewHolder {
		public final int position;
		public int discussId;

		public DiscussTag(View itemView, int position, int discussId) {
			super(itemView);
			this.position = position;
			this.discussId = discussId;
		}
	}

	/**
	 * One listener serves every clickable view of every row: it reads the R.id.click_tag tag to
	 * find the row and uses the view id to pick the action. It moves the shared cursor to the
	 * row's adapter position before reading, and its socket is swapped in and out by the activity
	 * as the service connects and disconnects.
	 */
	public static class TopicClickListener implements View.OnClickListener {


		final FragmentActivity activity;
		final int userIndex;
		Cursor cursor;

		Target imageTarget = null;
		private SocketIOService socket;
		private final IWXAPI wxApi;
		/**
		 * Set by release() and read in SupportCallback.call, which posts its UI work with
		 * runOnUiThread; volatile makes the write visible to that call.
		 */
		volatile boolean released;
		/**
		 * Ack of the like request in flight: set just before the emit and cleared by the ack
		 * itself or by release().
		 */
		io.socket.client.Ack ackCallback;
		/**
		 * my_index of the topic last opened in the reply screen.
		 */
		int replayTopicIndex;

		public TopicClickListener(FragmentActivity activity, Cursor cursor, int userIndex, IWXAPI wxApi, SocketIOService socket) {
			this(activity, cursor, userIndex, wxApi, socket, null);
		}

		/**
		 * When set, like buttons are disabled and re-enabled through it, so the activity can keep
		 * the state per position; when null, the holder's button is toggled directly.
		 */
		final IndexChangeListener itemEnableListener;

		public TopicClickListener(FragmentActivity activity, Cursor cursor, int userIndex, IWXAPI wxApi, SocketIOService socket, IndexChangeListener itemEnableListener) {
			this.activity = activity;
			this.cursor = cursor;
			this.userIndex = userIndex;
			this.wxApi = wxApi;
			this.socket = socket;
			this.itemEnableListener = itemEnableListener;
		}

		/**
		 * Called from onDestroy so a late like ack does no database or UI work.
		 */
		public void release() {
			released = true;
			ackCallback = null;
		}

		public void setSocket(SocketIOService service) {
			this.socket = service;
		}

		@Override
		public void onClick(View v) {
			Object tag = v.getTag(R.id.click_tag);

			// Row views carry their TopicViewHolder as tag; discuss lines carry a DiscussTag and
			// reach the final else branch instead.
			if (tag != null && tag instanceof TopicViewHolder) {
				TopicViewHolder holder = (TopicViewHolder) tag;
				int radioId = v.getId();
				int position = holder.getAdapterPosition();
				// -1 means the holder is not bound to an adapter position, so there is no cursor
				// row to read.
				if (position == -1) {
					return;
				}

				cursor.moveToPosition(position);
				if (radioId == R.id.home_item_topic_like) {
					CheckedTextView replyButton = (CheckedTextView) v;

					// renderLikes checks this button when the Like table already holds this user's
					// like for the topic.
					if (replyButton.isChecked()) {
						Toast.makeText(activity, R.string.you_already_liked, Toast.LENGTH_SHORT).show();
						return;
					}

					// Without a socket connection the tap is dropped with no message and the
					// button stays enabled.
					if (socket == null) {
						return;
					}

					int idx = cursor.getInt(cursor.getColumnIndex("my_index"));

					JSONObject topicJson = new JSONObject();
					try {
						topicJson.put("t_id", idx);

						// The callback captures topic index, position and holder so the ack can
						// store the like and redraw the right row; the button is disabled before
						// the emit so a second tap cannot send again while the first waits.
						this.ackCallback = new SupportCallback(this, idx, position, holder);
						if (itemEnableListener != null) {
							itemEnableListener.onPageSelected(position);
						} else {
							holder.likeButton.setEnabled(false);
						}
						socket.emitEvent("topic_support", topicJson, this.ackCallback);

					} catch (JSONException e) {
						e.printStackTrace();
					}

					return;
				} else if (radioId == R.id.home_item_topic_replay) {
					// -1 goes out as the _id extra, whereas a discuss line passes its own discuss
					// _id.
					openReplay(-1);
					return;

				} else if (radioId == R.id.home_item_topic_img) {
					// photourl holds a JSON array of encoded image URLs, each decoded with
					// AppHelper.urlDecode before parsing.
					String urls = cursor.getString(cursor.getColumnIndex("photourl"));
					try {
						JSONArray ja = new JSONArray(urls);
						final int imgCount = ja.length();
						Uri[] uris = new Uri[imgCount];
						for (int i = 0; i < imgCount; i++) {
							uris[i] = Uri.parse(AppHelper.urlDecode(ja.getString(i)));
						}
						// The gallery opens on the tapped image: its child index in the grid, e.g.
						// 2 for the third cell, or 0 for the single image, whose parent is not a
						// GridLayout.
						int index = 0;
						View p = (View) v.getParent();
						if (p instanceof GridLayout) {
							GridLayout gv = (GridLayout) p;
							index = gv.indexOfChild(v);
						}

						FloatingActionButton button = (FloatingActionButton) activity.findViewById(R.id.fab);
						if (button != null) {
							button.isHidden();
							button.hide(false);
						}

						ImageGalleryActivity.ImageGalleryBuilder builder = new ImageGalleryActivity.ImageGalleryBuilder(activity);
						builder.setAnchor(v);
						builder.setUris(uris);
						builder.setMultiple(true);
						builder.setStartIndex(index);
						builder.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else if (radioId == R.id.topic_list_item_root) {
					Intent intent = new Intent(activity, TopicDetailActivity.class);
					intent.putExtra("_id", cursor.getInt(cursor.getColumnIndex("_id")));
					intent.putExtra("extra_user_index", userIndex);
					intent.putExtra("extra-school-idx", activity.getIntent().getIntExtra("extra-school-idx", 0));

					// The request code is my_index plus 2000, e.g. 57 gives 2057; onActivityResult
					// subtracts 2000 to find the row, and the topic-delete broadcast finishes the
					// detail page with the same sum. my_index must be above 0 to reach the range
					// above 2000 that onActivityResult checks.
					activity.startActivityForResult(intent, cursor.getInt(cursor.getColumnIndex("my_index")) + 2000);
					return;

				} else if (v.getId() == R.id.topic_item_shareto) {
					// share document
					int topicIndex = cursor.getInt(cursor.getColumnIndex("my_index"));
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
					int nodejsIndex = preferences.getInt("key-nodejs-idx", 0);
					// The share link combines the stored key-nodejs-idx value, 0 when unset, with
					// the topic's my_index.
					final String shareUrl = String.format("https://share.example/wechat/mp/views/platform/%d/topic_page/%d", nodejsIndex, topicIndex);

					Activity activity = this.activity;
					String[] str = activity.getResources().getStringArray(R.array.share_array);
					// Icons must follow the order of R.array.share_array, since getView indexes
					// them by position; the dialog's which values follow the same order: 0 and 1
					// send through the wx API, 2 shares to Qzone and 3 copies the link.
					final int[] icons = new int[]{
							R.drawable.share_icon_wx_time_line,
							R.drawable.share_icon_wx_session,
							R.drawable.share_icon_qzone,
							R.drawable.share_icon_copy
					};
					ArrayAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, str) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {

							TextView item = (TextView) super.getView(position, convertView, parent);
							item.setCompoundDrawablesWithIntrinsicBounds(
									icons[position],
									0, 0, 0);
							// 10 dp converted to pixels, e.g. density 2.0 gives 20 px.
							item.setCompoundDrawablePadding((int) (TopicClickListener.this.activity.getResources().getDisplayMetrics().density * 10));
							return item;
						}
					};
					AlertDialog.Builder sd = new AlertDialog.Builder(activity);
					sd.setTitle(activity.getString(R.string.share_to));
					sd.setCancelable(true);
					sd.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Copy needs no other app: the link goes to the clipboard, labelled
							// with the topic theme.
							if (which == 3) {
								ClipboardManager clipboardManager = ((ClipboardManager) TopicClickListener.this.activity.getSystemService(Context.CLIPBOARD_SERVICE));
								clipboardManager.setPrimaryClip(ClipData.newPlainText(cursor.getString(cursor.getColumnIndex("theme")), shareUrl));
								Toast.makeText(activity, R.string.already_copyed, Toast.LENGTH_SHORT).show();
								return;
							}

							String photoUrl = cursor.getString(cursor.getColumnIndex("photourl"));
							String theme = cursor.getString(cursor.getColumnIndex("theme"));
							String userName = cursor.getString(cursor.getColumnIndex("sender_user_name"));
							int senderIndex = cursor.getInt(cursor.getColumnIndex("sender_user_index"));
							// When the topic row has no sender name, the person table is looked up
							// by sender_user_index.
							if (TextUtils.isEmpty(userName)) {
								SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
								Cursor c = db.query("person", new String[]{"photourl", "name"}, "my_index=?", new String[]{String.valueOf(senderIndex)}, null, null, null);
								if (c.moveToFirst()) {
									userName = c.getString(c.getColumnIndex("name"));
								}
								c.close();
							}

							// An empty theme is replaced by the R.string.topics label, so each
							// share has a title.
							if (TextUtils.isEmpty(theme)) {
								theme = TopicClickListener.this.activity.getString(R.string.topics);
							}

							// The Qzone share puts the title, link and every URL from photourl
							// into the params; malformed photourl JSON sends an empty image list
							// instead of failing.
							if (which == 2) {
								com.tencent.tauth.Tencent tencent = com.tencent.tauth.Tencent.createInstance("YOUR_QQ_APP_ID", TopicClickListener.this.activity.getApplicationContext());
								Bundle params = new Bundle();
								params.putInt("req_type", 1);
								params.putString("title", theme);
								params.putString("targetUrl", shareUrl);
								try {
									JSONArray ja = new JSONArray(photoUrl);
									ArrayList<String> imageUrls = new ArrayList<String>();
									for (int i = 0; i < ja.length(); i++) {
										imageUrls.add(ja.getString(i));
									}
									params.putStringArrayList("imageUrl", imageUrls);
								} catch (JSONException e) {
									e.printStackTrace();
									params.putStringArrayList("imageUrl", new ArrayList<String>());
								}
								// Only errors reach the user; completion and cancel do nothing.
								tencent.shareToQzone(TopicClickListener.this.activity, params, new com.tencent.tauth.IUiListener() {
									@Override
									public void onComplete(Object o) {

									}

									@Override
									public void onError(com.tencent.tauth.UiError e) {
										Toast.makeText(TopicClickListener.this.activity, R.string.share_not_success, Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onCancel() {

									}
								});
								return;
							}
							// Items 0 and 1 send a webpage message whose transaction id is made
							// unique by the current time in milliseconds.
							final com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req msg = new com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req();
							msg.transaction = withTimestamp("webpage");
							com.tencent.mm.opensdk.modelmsg.WXWebpageObject webpage = new com.tencent.mm.opensdk.modelmsg.WXWebpageObject();
							webpage.webpageUrl = shareUrl;
							final com.tencent.mm.opensdk.modelmsg.WXMediaMessage media = new com.tencent.mm.opensdk.modelmsg.WXMediaMessage(webpage);
							media.title = theme;
							if (TextUtils.isEmpty(theme)) {
								media.title = TopicClickListener.this.activity.getString(R.string.topics);
							}
							msg.message = media;
							// Item 0 maps to scene 1 and item 1 to scene 0.
							msg.scene = which == 0 ? 1 : 0;

							try {
								JSONArray ja = new JSONArray(photoUrl);
								// With at least one image, the first is loaded as a 144 by 144
								// center-cropped bitmap and attached as a JPEG thumbnail. The
								// message is sent once loading ends, with or without the
								// thumbnail, and the progress dialog is then dismissed.
								if (ja.length() > 0) {
									final ProgressDialog pd = ProgressDialog.show(
											TopicClickListener.this.activity, TopicClickListener.this.activity.getString(R.string.app_name), TopicClickListener.this.activity.getString(R.string.please_waiting)
									);
									imageTarget = new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(144, 144) {

										@Override
										public void onLoadFailed(Exception e, Drawable errorDrawable) {
											super.onLoadFailed(e, errorDrawable);
											wxApi.sendReq(msg);
											pd.dismiss();
										}

										@Override
										public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {

											byte[] bytes = bitmapToJpeg(resource);
											media.thumbData = bytes;
											wxApi.sendReq(msg);
											pd.dismiss();
										}
									};

									com.bumptech.glide.BitmapTypeRequest<String> glideUrlRequestBuilder = com.bumptech.glide.Glide.with(TopicClickListener.this.activity)
											.load(AppHelper.urlDecode(ja.getString(0)))
											.asBitmap();
									glideUrlRequestBuilder.centerCrop();
									glideUrlRequestBuilder.into(imageTarget);
								} else {
									// Without images the message goes out at once with no
									// thumbnail.
									wxApi.sendReq(msg);
								}

							} catch (JSONException e) {
								// Malformed photourl JSON is logged and nothing is sent.
								AppHelper.logError(e);
							}
						}
					});
					sd.show();
				} else if (v.getId() == R.id.short_video_render) {
					// The add button is hidden while the video preview shows; shown records
					// isHidden() from before, so onDismissed shows the button again only when it
					// was visible.
					FloatingActionButton button = (FloatingActionButton) activity.findViewById(R.id.fab);
					boolean shown = true;
					if (button != null) {
						shown = button.isHidden();
						button.hide(false);
					}
					String theme = cursor.getString(cursor.getColumnIndex("theme"));
					ArrayList<CharSequence> ret = new ArrayList<CharSequence>();
					// Only a theme that parseBracketMessage accepts gives a video URL as its first
					// part; otherwise the tap does nothing.
					if (TheAppLike.parseBracketMessage(theme, ret)) {
						ShortVideoFragment.TopicMenuBuilder builder = new ShortVideoFragment.TopicMenuBuilder(activity);
						builder.setAnchor(v);
						builder.setTopicWidth(holder.videoWidth);
						builder.setTopicHeight(holder.videoHeight);
						builder.setUri(Uri.parse(String.valueOf(ret.get(0))));
						final FloatingActionButton finalButton = button;
						final boolean finalShown = shown;
						builder.setPreviewListener(new ShortVideoFragment.VideoPreviewListener() {
							@Override
							public void onDismissed() {
								if (finalButton != null && !finalShown) {
									finalButton.show(false);
								}
							}
						});
						builder.show();
					}
				}
			} else if (v.getId() == R.id.topic_discuss_item) {
				// The discuss is looked up by _id first, so one deleted from the table opens
				// nothing. The cursor then moves back to the topic row stored when the line was
				// drawn, because openReplay reads the current row.
				DiscussTag discussTag = (DiscussTag) tag;
				SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
				Cursor c = db.query(Discuss.TABLE_NAME, null, "_id=?", new String[]{String.valueOf(discussTag.discussId)}, null, null, null);
				if (c.moveToFirst()) {
					cursor.moveToPosition(discussTag.position);
					openReplay(discussTag.discussId);
				}
				c.close();
			}
		}

		/**
		 * Opens the reply screen for the cursor's current row, so callers position the cursor
		 * first. replayTopicIndex is stored before the discussable check so onActivityResult for
		 * request 1111 can find the row; a topic with discussable 0 gets a toast and no screen.
		 */
		private void openReplay(int discussIndex) {
			int topicIndex = cursor.getInt(cursor.getColumnIndex("my_index"));
			replayTopicIndex = topicIndex;
			if (cursor.getInt(cursor.getColumnIndex("discussable")) == 0) {
				Toast.makeText(activity, R.string.this_topic_do_not_allowd_discuss, Toast.LENGTH_SHORT).show();
				return;
			}

			Intent intent = new Intent(activity, ReplayActivity.class);
			String title = cursor.getString(cursor.getColumnIndex("theme"));
			intent.putExtra("my_index", topicIndex);
			intent.putExtra("title", title);
			intent.putExtra("extra_user_index", userIndex);
			intent.putExtra("_id", discussIndex);
			activity.startActivityForResult(intent, 1111);
		}

		/**
		 * Returns the previous cursor without closing it, leaving that to the caller.
		 */
		public Cursor swapCursor(Cursor cursor) {
			Cursor c = this.cursor;
			this.cursor = cursor;
			return c;
		}
	}

	/**
	 * Redraws one topic's discuss lines: it reads my_index from the topic cursor's current row,
	 * queries the discuss table for that topic ordered by Discuss.INDEX, and adds one TextView per
	 * row. The container is hidden when there are none; the discuss cursor is closed here and the
	 * topic cursor stays where it was.
	 */
	public static void renderDiscusses(Context context, Cursor cursor, int userIndex, ViewGroup container, View.OnClickListener listener) {
		// Holders are recycled, so lines from the previous binding are removed first.
		container.removeAllViews();
		int topicIndex = cursor.getInt(cursor.getColumnIndex("my_index"));
		Cursor discusses = BabyOnlineSQLiteOpenHelper.getDB()
				.query(Discuss.TABLE_NAME, null, Discuss.TOPIC_INDEX + "=?", new String[]{String.valueOf(topicIndex)}, null,
						null, Discuss.INDEX);
		if (discusses.moveToFirst()) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			while (!discusses.isAfterLast()) {
				addDiscussView(context, cursor, container, discusses, userIndex, inflater, listener);
				discusses.moveToNext();
			}
			container.setVisibility(View.VISIBLE);
		} else {
			container.setVisibility(View.GONE);
		}
		discusses.close();
	}

	/**
	 * Builds one discuss line with names from the person table when the user is known there, else
	 * from the name stored with the discuss. A receiver index above 0 marks a reply and adds the
	 * receiver name; 0 or less gives a plain line.
	 */
	private static void addDiscussView(Context context, Cursor topicCursor, ViewGroup container, Cursor discussCursor, int userIndex,
									   LayoutInflater inflater, View.OnClickListener listener) {
		int senderIndex = discussCursor.getInt(discussCursor.getColumnIndex(Discuss.DISCUSS_SENDUSER_INDEX));
		int receiverIndex = discussCursor.getInt(discussCursor.getColumnIndex(Discuss.RECEIVER_INDEX));
		Cursor sender = BabyOnlineSQLiteOpenHelper.getDB()
				.query("person", new String[]{"photourl", "name"}, "my_index=?", new String[]{String.valueOf(senderIndex)}, null,
						null, null);
		String senderName;
		if (sender.moveToFirst()) {
			senderName = sender.getString(sender.getColumnIndex("name"));
		} else {
			senderName = discussCursor.getString(discussCursor.getColumnIndex(Discuss.SENDER_NAME));
		}
		sender.close();
		String receiverName;
		if (receiverIndex > 0) {
			Cursor receiver = BabyOnlineSQLiteOpenHelper.getDB()
					.query("person", new String[]{"photourl", "name"}, "my_index=?", new String[]{String.valueOf(receiverIndex)},
							null, null, null);
			if (receiver.moveToFirst()) {
				receiverName = receiver.getString(receiver.getColumnIndex("name"));
			} else {
				receiverName = discussCursor.getString(discussCursor.getColumnIndex(Discuss.RECEIVER_NAME));
			}
			receiver.close();
		} else {
			receiverName = null;
		}
		String content = discussCursor.getString(discussCursor.getColumnIndex(Discuss.DISCUSS_CONTENT));
		TextView view = new TextView(context);
		view.setId(R.id.topic_discuss_item);
		view.setMinHeight(context.getResources().getDimensionPixelSize(R.dimen.topic_discuss_item_headicon_size));
		// The tag records the topic cursor's current position so a later tap can move the shared
		// cursor back to this topic.
		view.setTag(R.id.click_tag,
				new DiscussTag(view, topicCursor.getPosition(), discussCursor.getInt(discussCursor.getColumnIndex("_id"))));
		// 自己发的评论不能被回复
		if (senderIndex == userIndex) {
			view.setOnClickListener(null);
		} else {
			view.setOnClickListener(listener);
		}
		// E.g. sender Ann with no receiver gives Ann followed by a colon, with only Ann coloured.
		String prefix = receiverName != null
				? String.format(context.getString(R.string.s_reply_s), senderName, receiverName)
				: senderName;
		SpannableStringBuilder builder = new SpannableStringBuilder(prefix + ":");
		if (receiverName == null) {
			builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.my_dark_green)),
					0, senderName.length(), 33);
		} else {
			builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.my_dark_green)),
					0, senderName.length() + 0, 33);
			// The receiver span starts two characters after the sender name, which matches the
			// text only when R.string.s_reply_s puts exactly two characters between the two names.
			int receiverStart = senderName.length() + 2;
			builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.my_dark_green)),
					receiverStart, receiverName.length() + receiverStart, 33);
		}
		// appendFormattedMessage adds the discuss content after the coloured prefix.
		view.setText(TheAppLike.appendFormattedMessage(context, view, content, builder));
		view.setBackgroundResource(R.drawable.discuss_container_selectors);
		view.setGravity(16);
		container.addView(view);
	}

	/**
	 * Fills a row's images from a JSON array of URLs: exactly one URL goes to the single
	 * ImageView, loaded at topic_img_width by topic_img_height, and more than one fills the grid.
	 * Each image is tagged with the holder and given the listener, so TopicClickListener opens the
	 * gallery from it.
	 */
	public static void renderImages(Context context, TopicViewHolder holder, String photoUrls, View.OnClickListener listener) {
		try {
			JSONArray ja = new JSONArray(photoUrls);
			GridLayout grid = holder.imageGrid;
			grid.removeAllViews();
			ImageView singleImage = holder.singleImage;
			// The single view is used only for length 1; an empty array shows the grid, which
			// stays empty after removeAllViews.
			if (ja.length() != 0 && ja.length() <= 1) {
				singleImage.setVisibility(View.VISIBLE);
				grid.setVisibility(View.GONE);
			} else {
				singleImage.setVisibility(View.GONE);
				grid.setVisibility(View.VISIBLE);
			}
			if (ja.length() > 1) {
				LayoutInflater inflater = LayoutInflater.from(context);
				// Two columns for 2 to 4 images and three from 5 on, e.g. 4 images lay out 2 by 2
				// and 7 fill rows of 3, 3 and 1.
				if (ja.length() < 5) {
					grid.setColumnCount(2);
				} else {
					grid.setColumnCount(3);
				}
				for (int i = 0; i < ja.length(); i++) {
					ImageView imageView = (ImageView) inflater.inflate(R.layout.topic_grid_item, grid, false);
					grid.addView(imageView);
					String url = ja.getString(i);
					com.bumptech.glide.DrawableTypeRequest<String> request = com.bumptech.glide.Glide.with(context).load(AppHelper.urlDecode(url));
					request.placeholder(R.drawable.image_loadding);
					request.into(imageView);
					imageView.setTag(R.id.click_tag, holder);
					imageView.setOnClickListener(listener);
					// Grid cells get the single image's id so TopicClickListener's image branch
					// handles both.
					imageView.setId(R.id.home_item_topic_img);
				}
			} else if (ja.length() == 1) {
				String url = ja.getString(0);
				int width = context.getResources().getDimensionPixelSize(R.dimen.topic_img_width);
				int height = context.getResources().getDimensionPixelSize(R.dimen.topic_img_height);
				com.bumptech.glide.DrawableTypeRequest<String> request = com.bumptech.glide.Glide.with(context).load(AppHelper.urlDecode(url));
				request.dontAnimate();
				request.placeholder(R.drawable.image_loadding);
				request.override(width, height);
				request.into(singleImage);
				singleImage.setTag(R.id.click_tag, holder);
				singleImage.setOnClickListener(listener);
			}
		} catch (JSONException e) {
			// Malformed JSON is printed, and the views stay as they were left after clearing.
			e.printStackTrace();
		}
	}

	/**
	 * Redraws the like line and button of the cursor's current topic from the local Like table,
	 * ordered by Like.INDEX. Names come from the person table, or from the name stored with the
	 * like when the person is unknown, and empty names are skipped. The button is checked when any
	 * like belongs to userIndex.
	 */
	public static void renderLikes(Context context, Cursor cursor, TextView likeUsersView, CheckedTextView likeButton, int userIndex) {
		int topicIndex = cursor.getInt(cursor.getColumnIndex("my_index"));
		Cursor likes = BabyOnlineSQLiteOpenHelper.getDB()
				.query(Like.TABLE_NAME, null, Like.TOPIC_INDEX + "=?", new String[]{String.valueOf(topicIndex)}, null, null,
						Like.INDEX);
		boolean liked;
		if (likes.moveToFirst()) {
			likeUsersView.setVisibility(View.VISIBLE);
			StringBuffer names = new StringBuffer();
			ArrayList<int[]> ranges = new ArrayList<>();
			liked = false;
			while (!likes.isAfterLast()) {
				int likeUserIndex = likes.getInt(likes.getColumnIndex(Like.LIKE_USER_INDEX));
				if (!liked && likeUserIndex == userIndex) {
					liked = true;
				}
				Cursor person = BabyOnlineSQLiteOpenHelper.getDB()
						.query("person", new String[]{"name"}, "my_index=?", new String[]{String.valueOf(likeUserIndex)}, null,
								null, null);
				String name;
				if (!person.moveToFirst()) {
					name = likes.getString(likes.getColumnIndex(Like.USER_NAME));
				} else {
					name = person.getString(person.getColumnIndex("name"));
				}
				person.close();
				if (!TextUtils.isEmpty(name)) {
					if (names.length() != 0) {
						names.append(',');
					}
					// Each range holds a start offset and length within names, e.g. Ann then Bo
					// gives Ann,Bo with ranges {0,3} and {4,2}; the names open the final text, so
					// the offsets stay valid after the likes label is appended.
					ranges.add(new int[]{names.length(), name.length()});
					names.append(name);
				}
				likes.moveToNext();
			}
			// When every name is empty, the line is hidden even though likes exist, but the button
			// still shows whether the user liked.
			if (names.length() < 1) {
				likeUsersView.setVisibility(View.GONE);
			} else {
				SpannableString text = new SpannableString(String.format("%s %s", names.toString(),
						context.getString(R.string.likes)));
				for (int[] range : ranges) {
					text.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.my_dark_green)),
							range[0], range[0] + range[1], 33);
				}
				likeUsersView.setText(text);
				likeUsersView.setVisibility(View.VISIBLE);
			}
		} else {
			likeUsersView.setVisibility(View.GONE);
			liked = false;
		}
		int textRes;
		if (liked) {
			likeButton.setChecked(true);
			textRes = R.string.already_liked;
		} else {
			likeButton.setChecked(false);
			textRes = R.string.like;
		}
		likeButton.setText(textRes);
		likes.close();
	}

	/**
	 * 从本地联系人表加载发送者头像和名字, 找不到时返回false
	 */
	public static boolean renderSender(Context context, ImageView avatarView, TextView nameView, int personIndex) {
		Cursor person = BabyOnlineSQLiteOpenHelper.getDB()
				.query("person", new String[]{"photourl", "name", "type"}, "my_index=?",
						new String[]{String.valueOf(personIndex)}, null, null, null);
		boolean found = person.moveToFirst();
		if (found) {
			String photo = person.getString(person.getColumnIndex("photourl"));
			String name = person.getString(person.getColumnIndex("name"));
			if (!TextUtils.isEmpty(photo)) {
				com.bumptech.glide.DrawableTypeRequest<String> request = com.bumptech.glide.Glide.with(context).load(AppHelper.urlDecode(photo));
				request.placeholder(R.drawable.ic_user);
				request.into(avatarView);
			}
			if (!TextUtils.isEmpty(name)) {
				nameView.setText(name);
			}
			// The identity icon at the end of the name comes from the person's type; unknown
			// persons get no icon, so a recycled view loses the previous one.
			nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					Person.getIdentifyResource(person.getInt(person.getColumnIndex("type"))), 0);
		} else {
			nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		person.close();
		return found;
	}

	/**
	 * Compresses at JPEG quality 50 and returns the bytes; used for the wx share thumbnail.
	 */
	public static byte[] bitmapToJpeg(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		byte[] bytes = baos.toByteArray();
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Appends the current time in milliseconds, e.g. webpage at millis 1234 gives webpage1234; a
	 * null prefix returns the millis alone.
	 */
	public static String withTimestamp(String og) {
		if (og == null) {
			return String.valueOf(System.currentTimeMillis());
		}

		return og + System.currentTimeMillis();
	}

	/**
	 * Stores one page of server topics. Each topic is updated by my_index, or inserted when no row
	 * matches; its discusses are replaced as a set and its likes are written with replace. With
	 * manageDataSet, topics missing from this page are then deleted unless their dl column is 1.
	 */
	private void saveTopics(SQLiteDatabase db, JSONArray ja, boolean manageDataSet) throws JSONException {
		int length = ja.length();
		StringBuffer indexList = new StringBuffer();
		ContentValues cv = new ContentValues();
		for (int i = 0; i < length; i++) {
			// One ContentValues is reused, so it is cleared before each topic and each child row.
			cv.clear();
			JSONObject json = ja.getJSONObject(i);
			BabyOnlineSQLiteOpenHelper.json2contentValue(json, cv);
			BabyOnlineSQLiteOpenHelper.fixCols(cv, Topic.class);
			int index = json.getInt("index");

			int rows = db.update("topic", cv, "my_index=?", new String[]{String.valueOf(index)});
			if (rows == 0) {
				// Only new topics start with read_state 0, and onPause later sets it to 1; updates
				// keep the existing read state.
				cv.put("read_state", 0);
				db.insert("topic", null, cv);
			}
			indexList.append(index);
			indexList.append(',');

			// Deleting the topic's discusses before inserting drops those the server no longer
			// lists.
			db.delete(Discuss.TABLE_NAME, Discuss.TOPIC_INDEX + "=?", new String[]{String.valueOf(index)});
			JSONArray j = json.optJSONArray("discuss");
			for (int i2 = 0; j != null && i2 < j.length(); i2++) {
				cv.clear();
				JSONObject dis = j.getJSONObject(i2);
				// The topic index is written into each child object so the stored row links to its
				// topic.
				dis.put(Discuss.TOPIC_INDEX, index);
				BabyOnlineSQLiteOpenHelper.json2contentValue(dis, cv);
				BabyOnlineSQLiteOpenHelper.fixCols(cv, Discuss.class);
				db.insertWithOnConflict(Discuss.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}

			j = json.optJSONArray("support");
			for (int i2 = 0; j != null && i2 < j.length(); i2++) {
				cv.clear();
				JSONObject dis = j.getJSONObject(i2);
				dis.put(Like.TOPIC_INDEX, index);
				BabyOnlineSQLiteOpenHelper.json2contentValue(dis, cv);
				BabyOnlineSQLiteOpenHelper.fixCols(cv, Like.class);
				db.replace(Like.TABLE_NAME, null, cv);
			}
		}
		if (manageDataSet) {
			// indexList ends with a comma, so appending 0 closes the list: indexes 12 and 15 give
			// NOT IN (12,15,0). An empty page gives NOT IN (0), which deletes every topic not
			// marked dl 1.
			db.execSQL(String.format("DELETE FROM topic WHERE my_index NOT IN (%s) AND `dl` != 1 ", indexList.append(0)));
		}
	}

	@Override
	public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(this).inflate(R.layout.topic_list_item, parent, false);
		return new TopicViewHolder(v);
	}

	/**
	 * Holds the views of one topic row and plays its short video. A player is built when the
	 * TextureView's surface becomes available and a video URL is set, and it is released when the
	 * surface is destroyed. The holder also listens for player, sample source and renderer events.
	 */
	public static class TopicViewHolder extends RecyclerView.ViewHolder implements com.google.android.exoplayer.extractor.ExtractorSampleSource.EventListener, MediaCodecVideoTrackRenderer.EventListener,
			com.google.android.exoplayer.ExoPlayer.Listener, TextureView.SurfaceTextureListener {

		private final Context context;
		public final ImageView avatarView, topIcon;
		public final TextView themeView;
		public final TextView sendTimeView;
		public final ViewGroup discussContainer;
		public final GridLayout imageGrid;
		public final CheckedTextView likeButton;
		public final TextView likeUsersView;
		public final View replyView, shareView;
		public final TextView userNameView, userDescView;
		public final ImageView singleImage;
		public final AspectRatioFrameLayout videoContainer;
		public final TextureView videoRender;
		private com.google.android.exoplayer.ExoPlayer player;
		/**
		 * Decoded video size from onVideoSizeChanged, 0 until then; used for the first-frame
		 * bitmap and the preview dialog size.
		 */
		public int videoWidth, videoHeight;
		public String videoUrl;

		public TopicViewHolder(View itemView) {
			super(itemView);
			context = itemView.getContext();
			// Each clickable part carries the holder as its click tag so TopicClickListener can
			// find the row.
			itemView.setTag(R.id.click_tag, this);
			avatarView = (ImageView) itemView.findViewById(android.R.id.icon);
			avatarView.setTag(R.id.click_tag, this);
			themeView = (TextView) itemView.findViewById(R.id.home_item_topic_theme);
			discussContainer = (ViewGroup) itemView.findViewById(R.id.home_item_topic_discuss_container);

			likeUsersView = (TextView) itemView.findViewById(R.id.home_topic_like_user_sets);
			replyView = itemView.findViewById(R.id.home_item_topic_replay);
			userNameView = (TextView) itemView.findViewById(R.id.home_item_topic_user_name);
			userDescView = (TextView) itemView.findViewById(R.id.home_item_topic_user_desc);
			likeButton = (CheckedTextView) itemView.findViewById(R.id.home_item_topic_like);
			imageGrid = (GridLayout) itemView.findViewById(R.id.topic_img_grid);
			singleImage = (ImageView) itemView.findViewById(R.id.home_item_topic_img);
			sendTimeView = (TextView) itemView.findViewById(R.id.home_item_sendtime);
			shareView = itemView.findViewById(R.id.topic_item_shareto);
			topIcon = (ImageView) itemView.findViewById(R.id.topic_item_top);
			videoContainer = (AspectRatioFrameLayout) itemView.findViewById(R.id.short_video_container);
			videoRender = (TextureView) videoContainer.findViewById(R.id.short_video_render);
			videoRender.setSurfaceTextureListener(this);
			videoRender.setOpaque(true);
			videoRender.setTag(R.id.click_tag, this);
		}

		@Override
		public void onLoadError(int sourceId, IOException e) {

		}

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			// Playback is requested at creation, so pausing on state 4 is what stops autoplay off
			// Wi-Fi, and no active network counts as not Wi-Fi. State 5 seeks back to 0.
			switch (playbackState) {
				case 5:
					player.seekTo(0);
					break;

				case 4:
					// 非WiFi网络时不自动播放
					ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = manager.getActiveNetworkInfo();
					if (networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
						player.setPlayWhenReady(false);
					}
					break;
			}
		}

		/**
		 * Saves a drawn frame as a JPEG in the app's external pictures folder, named by the hex
		 * MD5 of videoUrl. A null folder skips the save, and out-of-memory and file errors are
		 * printed without stopping playback.
		 */
		@Override
		public void onDrawnToSurface(Surface surface) {
			TextureView textureView = this.videoRender;
			try {
				File parentDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				if (parentDir == null) {
					return;
				}

				// 保存视频首帧作为缩略图
				File file = new File(parentDir, DigestUtil.toHexString(DigestUtil.md5(videoUrl.getBytes())));
				// An existing file means this URL's frame was already saved, so later frames cost
				// only this check.
				if (file.exists()) {
					return;
				}

				Bitmap bitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
				textureView.getBitmap(bitmap);
				FileOutputStream out = new FileOutputStream(file);
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				} finally {
					out.close();
				}

			} catch (OutOfMemoryError e) {
				e.printStackTrace();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPlayerError(ExoPlaybackException error) {

		}

		@Override
		public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
			// The ratio includes the pixel ratio, e.g. 640 by 480 with ratio 1.0 gives 1.333;
			// height 0 uses 1 to avoid dividing by zero.
			videoContainer.setAspectRatio(height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
			videoWidth = width;
			videoHeight = height;
		}

		@Override
		public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException tracks) {

		}

		@Override
		public void onPlayWhenReadyCommitted() {

		}

		@Override
		public void onCryptoError(MediaCodec.CryptoException e) {

		}

		@Override
		public void onDroppedFrames(int trackIndex, long mediaStartTimeMs) {

		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			// Rows without a video URL get no player.
			if (TextUtils.isEmpty(videoUrl)) {
				return;
			}
			player = com.google.android.exoplayer.ExoPlayer.Factory.newInstance(2);
			player.addListener(this);
			// One video renderer reads through the app's OkHttp client into a 16 MiB buffer made
			// of 65536-byte allocations and outputs through MediaCodec scaled to fit; its events
			// come back to this holder on the main-thread handler.
			com.google.android.exoplayer.upstream.DefaultAllocator allocator = new com.google.android.exoplayer.upstream.DefaultAllocator(65536);
			Handler mainHandler = new Handler();
			OkHttpDataSource dataSourceFactory = new OkHttpDataSource(
					TheAppLike.httpClient, TheAppLike.buildUserAgent(context, "Topic"), HttpDataSource.REJECT_PAYWALL_TYPES);
			com.google.android.exoplayer.extractor.ExtractorSampleSource topicSampler = new com.google.android.exoplayer.extractor.ExtractorSampleSource(Uri.parse(videoUrl),
					dataSourceFactory, allocator, 16 * 1024 * 1024, mainHandler, this, 0);
			MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context, topicSampler, com.google.android.exoplayer.MediaCodecSelector.DEFAULT,
					MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, mainHandler, this, 50);
			player.prepare(videoRenderer);

			// The surface reaches the renderer after prepare, and playback is requested at once;
			// onPlayerStateChanged may pause it again.
			player.sendMessage(videoRenderer, 1, new Surface(surface));
			player.setPlayWhenReady(true);
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			// Returning true lets the TextureView release the SurfaceTexture; player is cleared so
			// the next surface builds a fresh one.
			if (this.player != null) {
				this.player.release();
				this.player.removeListener(this);
				this.player = null;
			}
			return true;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {

		}

		@Override
		public void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

		}

		/**
		 * Hides the video area for a null or empty URL; onSurfaceTextureAvailable and
		 * onDrawnToSurface read the URL later.
		 */
		public void setVideoUrl(String s) {
			this.videoUrl = s;
			this.videoContainer.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * When shouldShowSenderProfileHint allows it, the profile hint is shown once. Each scroll
	 * checks rows from the first fully visible up to, but not including, the last visible. The
	 * first topic from another user with sender type 2, or any with sender type 4, stops the
	 * scroll, shows the hint and removes this listener.
	 */
	@Override
	protected void setupRecyclerView(Bundle state) {
		super.setupRecyclerView(state);

		if (TheAppLike.shouldShowSenderProfileHint(this)) {
			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
					int from = layoutManager.findFirstCompletelyVisibleItemPosition();
					int to = layoutManager.findLastVisibleItemPosition();

					Log.d("TopicActivity", String.format("%d-%d", from, to));

					int targetUserType = 0;
					// i > -1 ends the loop at once when no row is fully visible and from is -1;
					// the loop moves the shared cursor.
					for (int i = from; i < to && i > -1; i++) {
						cursor.moveToPosition(i);
						targetUserType = cursor.getInt(cursor.getColumnIndex("sender_user_type"));
						if ((cursor.getInt(cursor.getColumnIndex("sender_user_index")) != userIndex && targetUserType == 2) ||
								targetUserType == 4
								) {
							TopicsActivity.this.recyclerView.stopScroll();
							TheAppLike.showViewProfileHinter(TopicsActivity.this);
							TopicsActivity.this.recyclerView.removeOnScrollListener(this);
							return;
						}
					}
				}
			});
		}
	}

	/**
	 * Keeps the layout with the add button unless key-topic-extra forbids sending for the user's
	 * type: a 0 in parent_, teacher_ or master_allowed_to_send, under isTypeSix, isTypeFour or
	 * isTypeTwo, selects the plain recycler layout. A missing JSON key throws and keeps the add
	 * layout.
	 */
	@Override
	protected void setContentLayout() {

		int layoutId = R.layout.list_activity_with_add;
		try {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			String rawTopicJson = sharedPreferences.getString("key-topic-extra", null);
			if (!TextUtils.isEmpty(rawTopicJson)) {
				JSONObject topicInfo = new JSONObject(rawTopicJson);
				if (
						(TheAppLike.isTypeSix(this) && topicInfo.getInt("parent_allowed_to_send") == 0)
								|| (TheAppLike.isTypeFour(this) && topicInfo.getInt("teacher_allowed_to_send") == 0)
								|| (TheAppLike.isTypeTwo(this) && topicInfo.getInt("master_allowed_to_send") == 0)) {
					layoutId = R.layout.recycler_activity;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		setContentView(layoutId);
	}

	/**
	 * Positions whose like button is disabled while a like request is in flight; read again in
	 * onBindItem so recycled views keep the state.
	 */
	private SparseArray<Boolean> enabledStates;

	/**
	 * Called when a like request starts: marks the position disabled and disables the button now
	 * if the row is on screen.
	 */
	@Override
	public void onPageSelected(int position) {
		enabledStates.put(position, false);
		View view = recyclerView.getLayoutManager().findViewByPosition(position);
		if (view != null) {
			TopicViewHolder holder = (TopicViewHolder) recyclerView.getChildViewHolder(view);
			holder.likeButton.setEnabled(false);
		}
	}

	/**
	 * Called when a like request ends; removing the entry lets onBindItem fall back to enabled.
	 */
	@Override
	public void onPageLoaded(int position) {
		enabledStates.remove(position);
		View view = recyclerView.getLayoutManager().findViewByPosition(position);
		if (view != null) {
			TopicViewHolder holder = (TopicViewHolder) recyclerView.getChildViewHolder(view);
			holder.likeButton.setEnabled(true);
		}
	}

	/**
	 * Returns a fresh cursor over the local topic table, filtered by the selection and args
	 * TheAppLike gives for this school and class, ordered with rows where top is higher first,
	 * then higher my_index first.
	 */
	@Override
	protected Object getLoadingProgress() {
		return BabyOnlineSQLiteOpenHelper.getDB()
				.query("topic", null, TheAppLike.getPushToken(this), TheAppLike.getDefaultIds(this, schoolIndex, classIndex), null, null,
						"top DESC, my_index DESC");
	}

	/**
	 * Fetches ten topics next to the row at position, sending its my_index as to_index when
	 * forward or from_index otherwise, e.g. my_index 120 backward gives
	 * /topics?from_index=120&count=10. Returns a fresh cursor when topics arrived, 0 for an empty
	 * page, and -1 for a non-200 status or a network or JSON error.
	 */
	@Override
	protected Object loadMoreData(int position, boolean forward) {
		OkHttpClient client = TheAppLike.httpClient;
		cursor.moveToPosition(position);
		String url = String.format("%s/topics?%s=%d&count=10", baseUrl, forward ? "to_index" : "from_index",
				cursor.getInt(cursor.getColumnIndex("my_index")));
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(url);
		Request request = requestBuilder.build();
		Exception error;
		try {
			Response response = client.newCall(request).execute();
			if (response.code() == 200) {
				JSONArray ja = new JSONArray(response.body().string());
				if (ja.length() > 0) {
					SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
					// false keeps rows missing from this page, since one page of neighbours does
					// not list the rest of the table.
					saveTopics(db, ja, false);
					return db.query("topic", null, TheAppLike.getPushToken(this), TheAppLike.getDefaultIds(this, schoolIndex, classIndex), null, null,
							"top DESC, my_index DESC");
				}
				return 0;
			}
			Log.w("TopicActivity", String.format("%s result :%d,detail:%s", url, response.code(), response.body().string()));
			return -1;
		} catch (IOException e) {
			error = e;
			e.printStackTrace();
		} catch (JSONException e) {
			error = e;
			e.printStackTrace();
		}
		AppHelper.logError(error);
		return -1;
	}

	/**
	 * Fetches the latest ten topics and stores them with pruning, so the table keeps this page
	 * plus rows with dl 1. Returns a fresh cursor when the page had topics, and null for an empty
	 * page, a non-200 status or any error.
	 */
	@Override
	protected Object loadInBackground(Object[] params) {
		try {
			SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
			String url = String.format("%s/topics?count=%d", baseUrl, 10);
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(url);
			Request request = requestBuilder.build();
			Response response = TheAppLike.httpClient.newCall(request).execute();
			if (response.code() == 200) {
				JSONArray ja = new JSONArray(response.body().string());
				// Pruning runs before the length check, so an empty reply still deletes every
				// topic not marked dl 1.
				saveTopics(db, ja, true);
				if (ja.length() > 0) {
					return db.query("topic", null, TheAppLike.getPushToken(this), TheAppLike.getDefaultIds(this, schoolIndex, classIndex), null, null,
							"top DESC, my_index DESC");
				}
			} else {
				Log.w("TopicActivity", String.format("%s result :%d,detail:%s", url, response.code(), response.body().string()));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Opens the send screen with request code 1112; onActivityResult reloads and scrolls to the
	 * returned topic _id.
	 */
	public void onAdd(View v) {
		Intent intent = new Intent(this, SendTopicActivity.class);
		intent.putExtra("extra-class-idx", classIndex);
		intent.putExtra("extra-school-idx", schoolIndex);
		intent.putExtra("extra_user_index", userIndex);
		startActivityForResult(intent, 1112);
	}

	/**
	 * A tap on a sender of type 6 or 0 shows their photo in the gallery, or does nothing without a
	 * photo; any other sender opens baseUrl/profile/<sender index> in a web view titled with their
	 * name.
	 */
	public void onAvatarClicked(View v) {
		TopicViewHolder holder = (TopicViewHolder) v.getTag(R.id.click_tag);
		int position = holder.getAdapterPosition();
		if (position == -1) {
			return;
		}

		cursor.moveToPosition(position);
		int senderType = cursor.getInt(cursor.getColumnIndex("sender_user_type"));
		if (senderType == 6 || senderType == 0) {
			String photo = cursor.getString(cursor.getColumnIndex("sender_user_photo"));
			if (TextUtils.isEmpty(photo)) {
				return;
			}

			FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
			if (fab != null) {
				fab.isHidden();
				fab.hide(false);
			}

			ImageGalleryActivity.ImageGalleryBuilder builder = new ImageGalleryActivity.ImageGalleryBuilder(this);
			builder.setAnchor(v);
			builder.setUri(Uri.parse(photo));
			builder.show();

		} else {
			int userIndex = cursor.getInt(cursor.getColumnIndex("sender_user_index"));
			String name = cursor.getString(cursor.getColumnIndex("sender_user_name"));

			String url = String.format("%s/profile/%d", baseUrl, userIndex);
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("extra-web-url", url);
			intent.putExtra("extra-title", name);
			startActivity(intent);
		}
	}

	/**
	 * Reads the extras and base URL before super.onCreate and clears autoLoad when the user index
	 * is 0 or key-nodejs-url is empty. After super.onCreate such an activity finishes before any
	 * receiver, socket or state is set up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		userIndex = getIntent().getIntExtra("extra_user_index", 0);
		classIndex = getIntent().getIntExtra("extra-class-idx", 0);
		displayedLocation = getIntent().getIntExtra("displayed-location-index", 0);
		schoolIndex = getIntent().getIntExtra("extra-school-idx", 0);

		if (userIndex == 0) {
			autoLoad = false;
		}

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		baseUrl = sharedPreferences.getString("key-nodejs-url", null);
		if (TextUtils.isEmpty(baseUrl)) {
			autoLoad = false;
		}

		super.onCreate(savedInstanceState);

		if (!autoLoad) {
			finish();
			return;
		}

		enabledStates = new SparseArray<Boolean>();
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// A new discuss redraws only the row whose my_index equals the discuss's
				// topic_index; the scan moves the shared cursor.
				if (intent.getAction().equals("action-received-discuss")) {
					try {
						JSONObject json = new JSONObject(intent.getStringExtra("extra-received-discuss"));
						for (int i = 0; i < cursor.getCount(); i++) {
							cursor.moveToPosition(i);
							int idx = cursor.getInt(cursor.getColumnIndex("my_index"));
							if (idx == json.getInt("topic_index")) {
								recyclerView.getAdapter().notifyItemChanged(i);
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (intent.getAction().equals("action-received-topic-support")) {
					int idx = intent.getIntExtra("extra-topic-index", 0);
					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToPosition(i);
						int id = cursor.getInt(cursor.getColumnIndex("my_index"));
						if (id == idx) {
							recyclerView.getAdapter().notifyItemChanged(i);
							break;
						}
					}
				} else if ("action-received-topics".equals(intent.getAction())) {
					// A new topic reloads the table off the UI thread, and the old cursor is
					// closed only once the new one arrives. The listener gets the new cursor, then
					// the row with the broadcast my_index is inserted, or the whole list refreshes
					// when it is not found (-1 when the extra is missing).
					final int idx = intent.getIntExtra("my_index", -1);
					new AsyncTask<Object, Integer, Object>() {

						@Override
						protected Object doInBackground(Object... params) {
							return getLoadingProgress();
						}

						@Override
						protected void onPostExecute(Object o) {
							super.onPostExecute(o);
							Cursor cursor = (Cursor) o;
							TopicsActivity.this.cursor.close();
							TopicsActivity.this.cursor = cursor;
							topicListener.swapCursor(TopicsActivity.this.cursor);
							cursor.moveToFirst();
							while (!cursor.isAfterLast()) {
								int idx2 = cursor.getInt(cursor.getColumnIndex("my_index"));
								if (idx2 == idx) {
									recyclerView.getAdapter().notifyItemInserted(cursor.getPosition());
									return;
								}
								cursor.moveToNext();
							}
							recyclerView.getAdapter().notifyDataSetChanged();

						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				} else if ("action-data-deleted".equals(intent.getAction())) {
					String type = intent.getStringExtra("type");
					int idx = intent.getIntExtra("index", 0);
					if ("topic".equals(type)) {
						// The position comes from the old cursor before reloading, so
						// notifyItemRemoved uses the index the adapter still shows; -1 when the
						// topic is not listed leads to a full refresh.
						int position = -1;
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							int id = cursor.getInt(cursor.getColumnIndex("my_index"));
							if (id == idx) {
								position = cursor.getPosition();
								break;
							}
							cursor.moveToNext();
						}

						final int finalPosition = position;
						new AsyncTask<Object, Integer, Object>() {

							@Override
							protected Object doInBackground(Object... params) {
								return getLoadingProgress();
							}

							@Override
							protected void onPostExecute(Object o) {
								super.onPostExecute(o);
								Cursor cursor = (Cursor) o;
								TopicsActivity.this.cursor.close();
								TopicsActivity.this.cursor = cursor;
								topicListener.swapCursor(TopicsActivity.this.cursor);
								if (finalPosition != -1) {
									recyclerView.getAdapter().notifyItemRemoved(finalPosition);
								} else {
									recyclerView.getAdapter().notifyDataSetChanged();
								}
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

						// 关闭正在查看该话题的详情页
						TopicsActivity.this.finishActivity(idx + 2000);

					} else if ("topic_discuss".equals(type) || "topic_like".equals(type)) {
						// Deleted discusses or likes only redraw that topic's row, which reads the
						// local tables again.
						int topicIndex = intent.getIntExtra("topic_index", 0);
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							int id = cursor.getInt(cursor.getColumnIndex("my_index"));
							if (id == topicIndex) {
								recyclerView.getAdapter().notifyItemChanged(cursor.getPosition());
								break;
							}
							cursor.moveToNext();
						}
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction("action-received-topics");
		filter.addAction("action-data-deleted");
		filter.addAction("action-received-discuss");
		filter.addAction("action-received-topic-support");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);


		wxApi = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

		// The listener's socket follows the service connection and is null after a disconnect, so
		// like taps are ignored. topicListener is null until the first onProgress, which then
		// reads socketConnector.service.
		socketConnector = new SocketServiceBinder(this);
		socketConnector.bindWithListener(new SocketServiceBinder.ConnectionListener() {
			@Override
			public void onDisconnected() {
				if (topicListener != null) {
					topicListener.setSocket(null);
				}
			}

			@Override
			public void onConnected(SocketIOService service) {
				if (topicListener != null) {
					topicListener.setSocket(service);
				}
			}
		});

		// Discussing stays allowed unless the stored JSON has allowed_to_discuss 0; a parse error
		// or missing key leaves it allowed.
		try {
			discussAllowed = true;
			String rawTopicJson = sharedPreferences.getString("key-topic-extra", null);
			if (!TextUtils.isEmpty(rawTopicJson)) {
				JSONObject topicInfo = new JSONObject(rawTopicJson);
				if (topicInfo.getInt("allowed_to_discuss") == 0) {
					discussAllowed = false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Unregisters broadcasts, unbinds the socket service and releases the listener so pending like
	 * acks do nothing.
	 */
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		if (socketConnector != null) {
			socketConnector.unbind();
			socketConnector = null;
		}

		if (topicListener != null) {
			topicListener.release();
			topicListener = null;
		}

		super.onDestroy();
	}

	/**
	 * Marks every unread topic read when leaving the screen and reports RESULT_OK only when at
	 * least one row changed.
	 */
	@Override
	protected void onPause() {

		SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
		ContentValues cv = new ContentValues();
		cv.put("read_state", 1);
		int changed = db.update("topic", cv, "read_state=?", new String[]{String.valueOf(0)});
		if (changed > 0) {
			setResult(Activity.RESULT_OK);
		}

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Takes the local-table cursor and installs a new click listener bound to it and the current
	 * socket. On the first non-empty cursor it scrolls once to displayedLocation; an empty cursor
	 * shows the please_waiting text.
	 */
	@Override
	protected void onProgress(Object values) {
		super.onProgress(values);
		cursor = (Cursor) values;
		topicListener = new TopicClickListener(this, cursor, userIndex, wxApi, socketConnector.service, this);
		String text = null;
		if (cursor.moveToFirst()) {
			text = null;
			if (displayedLocation != 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					if (cursor.getInt(cursor.getColumnIndex("my_index")) == displayedLocation) {
						recyclerView.getLayoutManager().scrollToPosition(i);
						break;
					}
				}
				displayedLocation = 0;
			}
			recyclerView.getAdapter().notifyDataSetChanged();
		} else {
			text = getString(R.string.please_waiting);
		}
		setEmptyText(text);
	}

	/**
	 * A value of 0 shows no_more_topic; a cursor replaces the data, reaches the listener and
	 * refreshes the whole list.
	 */
	@Override
	protected void onMoreLoaded(long loadingIndex, Object values) {
		super.onMoreLoaded(loadingIndex, values);

		// -1 errors are already logged in loadMoreData and show nothing.
		if (Integer.valueOf(-1).equals(values)) {

		} else if (Integer.valueOf(0).equals(values)) {
			Toast.makeText(this, R.string.no_more_topic, Toast.LENGTH_SHORT).show();
		} else if (values instanceof Cursor) {
			swapCursor((Cursor) values);
			topicListener.swapCursor(cursor);
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	protected void onDataLoaded(Object result) {
		super.onDataLoaded(result);
		topicListener.swapCursor(cursor);
	}

	@Override
	protected boolean hasLoadMore() {
		return true;
	}

	/**
	 * Binds one row from the shared cursor, moved to position first because every read below, as
	 * well as renderDiscusses and renderLikes, uses its current row.
	 */
	@Override
	public void onBindItem(RecyclerView.ViewHolder viewHolder, int position) {
		cursor.moveToPosition(position);
		viewHolder.itemView.setOnClickListener(topicListener);
		String photoUrl = cursor.getString(cursor.getColumnIndex("photourl"));
		int senderIndex = cursor.getInt(cursor.getColumnIndex("sender_user_index"));
		String theme = cursor.getString(cursor.getColumnIndex("theme"));
		TopicViewHolder holder = (TopicViewHolder) viewHolder;
		TextView themeView = holder.themeView;
		ArrayList<CharSequence> ret = new ArrayList<>();
		// 短视频话题: 第一项为视频地址, 第二项为文字内容
		if (TheAppLike.parseBracketMessage(theme, ret)) {
			holder.setVideoUrl(String.valueOf(ret.get(0)));
			holder.videoRender.setOnClickListener(topicListener);
			theme = String.valueOf(ret.get(1));
			// A video topic shows no images, so photourl becomes an empty array.
			photoUrl = "[]";
		} else {
			holder.setVideoUrl(null);
			holder.videoRender.setOnClickListener(topicListener);
		}
		themeView.setText(theme);
		if (TextUtils.isEmpty(theme)) {
			themeView.setVisibility(View.GONE);
		} else {
			themeView.setVisibility(View.VISIBLE);
		}
		TextView userNameView = holder.userNameView;
		ImageView avatarView = holder.avatarView;
		// Recycled holders keep the previous row's avatar and name, so both are reset first.
		avatarView.setImageResource(R.drawable.ic_user);
		userNameView.setText(null);
		// Senders missing from the person table fall back to the sender columns stored with the
		// topic.
		if (!renderSender(this, avatarView, userNameView, senderIndex)) {
			String senderPhoto = cursor.getString(cursor.getColumnIndex("sender_user_photo"));
			String senderName = cursor.getString(cursor.getColumnIndex("sender_user_name"));
			int senderType = cursor.getInt(cursor.getColumnIndex("sender_user_type"));
			if (!TextUtils.isEmpty(senderPhoto)) {
				com.bumptech.glide.DrawableTypeRequest<String> request = com.bumptech.glide.Glide.with(this).load(AppHelper.urlDecode(senderPhoto));
				request.placeholder(R.drawable.ic_user);
				request.into(avatarView);
			}
			if (!TextUtils.isEmpty(senderName)) {
				userNameView.setText(senderName);
			}
			userNameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, Person.getIdentifyResource(senderType), 0);
		}
		String schoolName = cursor.getString(cursor.getColumnIndex("school_name"));
		String className = cursor.getString(cursor.getColumnIndex("class_name"));
		if (TextUtils.isEmpty(schoolName) && TextUtils.isEmpty(className)) {
			holder.userDescView.setVisibility(View.GONE);
		} else {
			holder.userDescView.setVisibility(View.VISIBLE);
			holder.userDescView.setText(String.format("%s  %s", schoolName, className));
		}
		holder.sendTimeView.setText(cursor.getString(cursor.getColumnIndex("sendtime")));
		if (1 == cursor.getInt(cursor.getColumnIndex("top"))) {
			holder.topIcon.setVisibility(View.VISIBLE);
		} else {
			holder.topIcon.setVisibility(View.GONE);
		}
		renderImages(this, holder, photoUrl, topicListener);
		View likeView = holder.likeButton;
		likeView.setTag(R.id.click_tag, holder);
		likeView.setOnClickListener(topicListener);
		// Positions with a like request in flight stay disabled, and all others default to
		// enabled.
		likeView.setEnabled(enabledStates.get(position, Boolean.TRUE).booleanValue());
		View replyView = holder.replyView;
		replyView.setTag(R.id.click_tag, holder);
		replyView.setOnClickListener(topicListener);
		replyView.setVisibility(!discussAllowed ? View.GONE : View.VISIBLE);
		ViewGroup discussContainer = holder.discussContainer;
		View shareView = holder.shareView;
		shareView.setTag(R.id.click_tag, holder);
		shareView.setOnClickListener(topicListener);
		renderDiscusses(this, cursor, userIndex, discussContainer, topicListener);
		renderLikes(this, cursor, holder.likeUsersView, holder.likeButton, userIndex);
	}

	/**
	 * Scans for the row with this my_index and returns -1 when absent, leaving the shared cursor
	 * on the match or the last row.
	 */
	private int findTopicPosition(int topicIndex) {
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			if (cursor.getInt(cursor.getColumnIndex("my_index")) == topicIndex) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Three kinds of result are handled: 1112 from the send screen reloads and scrolls to the new
	 * topic, 1111 from the reply screen redraws discusses, and codes above 2000 from detail pages
	 * redraw (112) or remove (111) that topic. Only the 1111 path and the 112 path reach the final
	 * setResult.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (1112 == requestCode && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				final int topicId = data.getIntExtra("_id", 0);
				if (topicId != 0) {
					// The reload runs off the UI thread; when the _id is not found, the insert is
					// reported at position 0.
					AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {

						@Override
						protected Object doInBackground(Void... params) {
							SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
							return db.query("topic",
									null,
									TheAppLike.getPushToken(TopicsActivity.this), TheAppLike.getDefaultIds(TopicsActivity.this, schoolIndex, classIndex),
									null, null,
									"top DESC, my_index DESC");
						}

						@Override
						protected void onPostExecute(Object o) {
							super.onPostExecute(o);
							if (cursor != null) {
								cursor.close();
							}
							cursor = (Cursor) o;
							int position = 0;
							cursor.moveToFirst();
							while (!cursor.isAfterLast()) {
								if (cursor.getInt(cursor.getColumnIndex("_id")) == topicId) {
									position = cursor.getPosition();
									break;
								}
								cursor.moveToNext();
							}
							topicListener.swapCursor(cursor);
							recyclerView.getAdapter().notifyItemInserted(position);
							recyclerView.scrollToPosition(position);

						}
					};
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}

			}

			return;
		}


		// The remaining paths read the shared cursor, which is null before the first load.
		if (cursor == null) {
			return;
		}


		// Detail and reply screens find their topic by my_index: the reply screen's is kept by the
		// listener, a detail page's is its request code minus 2000.
		if (1111 == requestCode && resultCode == Activity.RESULT_OK) {
			int position = findTopicPosition(topicListener.replayTopicIndex);
			// Only a row on screen is redrawn; rows off screen read the tables again when next
			// bound.
			TopicViewHolder holder = position == -1 ? null : (TopicViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
			if (holder != null) {
				renderDiscusses(this, cursor, userIndex, holder.discussContainer, topicListener);
			}
		} else if (2000 < requestCode) {
			// 112 matches the result SupportSuccessRunnable sets on its listener's activity after
			// a like.
			if (resultCode == 112) {
				int position = findTopicPosition(requestCode - 2000);
				TopicViewHolder holder = position == -1 ? null : (TopicViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
				if (holder != null) {
					renderDiscusses(this, cursor, userIndex, holder.discussContainer, topicListener);
					renderLikes(this, cursor, holder.likeUsersView, holder.likeButton, userIndex);
				}

			} else if (resultCode == 111) {
				// 111 removes the row: its position is read from the current cursor before the
				// reload, and RESULT_OK is reported once the new cursor is in place.
				final int pos = findTopicPosition(requestCode - 2000);
				AsyncTask<Void, Void, Object> task = new AsyncTask<Void, Void, Object>() {

					@Override
					protected Object doInBackground(Void... params) {
						SQLiteDatabase db = BabyOnlineSQLiteOpenHelper.getDB();
						return db.query("topic",
								null,
								TheAppLike.getPushToken(TopicsActivity.this), TheAppLike.getDefaultIds(TopicsActivity.this, schoolIndex, classIndex),
								null, null,
								"top DESC, my_index DESC");
					}

					@Override
					protected void onPostExecute(Object o) {
						super.onPostExecute(o);
						if (cursor != null) {
							cursor.close();
						}
						cursor = (Cursor) o;
						topicListener.swapCursor(cursor);
						if (pos != -1) {
							recyclerView.getAdapter().notifyItemRemoved(pos);
						} else {
							recyclerView.getAdapter().notifyDataSetChanged();
						}
						TopicsActivity.this.setResult(Activity.RESULT_OK);

					}
				};
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return;
			} else {
				return;
			}
		} else {
			return;
		}
		// Reached only after handling 1111 or a 112 detail result, telling the caller the list
		// changed.
		setResult(Activity.RESULT_OK);
	}
}
