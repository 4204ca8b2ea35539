/*
 * Keeps a live discussion channel for one camera: on creation it opens a Socket.IO connection to
 * the stored node URL, pushes each incoming camera_discuss message into messages and saves it to
 * the local database, and reports camera_close through closeEvents. sendDiscussion emits a
 * message, waits for the server's acknowledgement, fills in the sender's name and photo from the
 * person table, stores the row and reports it both to the caller's Single and to messages. If no
 * node URL is saved, no socket exists and every send fails at once. onCleared removes all
 * listeners and disconnects.
 */
package com.melraro.android.lnas.babyonline.fragment

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.ViewModelProviders
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.preference.PreferenceManager
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import app.core.log.LogUtil
import com.melraro.android.babyonline.AppHelper
import com.melraro.android.babyonline.TheAppLike
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper
import com.melraro.android.babyonline.data.LivingVideoDiscuss
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

/**
 * cameraIndex selects the channel through the connection query and is sent with each message;
 * userIndex identifies the sender and the person row used for name and photo.
 */
class CameraDiscussViewModel(app: Application, val cameraIndex: Int, val userIndex: Int) :
        AndroidViewModel(app) {

    val messages = CameraDiscussLiveData()

    val closeEvents = OnlineStateLiveData()

    /**
     * Null when no node URL was stored and again after onCleared; sendDiscussion checks it before
     * emitting.
     */
    private var socket: Socket? = null

    companion object {
        @JvmStatic
        fun create(activity: FragmentActivity, cameraIndex: Int, userIndex: Int): CameraDiscussViewModel {
            val app = activity.application
            val factory = CameraDiscussViewModelFactory(app, cameraIndex, userIndex)
            return ViewModelProviders.of(activity, factory).get(CameraDiscussViewModel::class.java)
        }
    }


    init {

        val pref = PreferenceManager.getDefaultSharedPreferences(TheAppLike.instance)

        // key-nodejs-url is written by LoginActivity2 after a successful login; when it is absent
        // or empty the model stays without a socket.
        val host = pref.getString("key-nodejs-url", null)
        if (!TextUtils.isEmpty(host)) {
            val uri = "$host/camera_discuss_realtime"
            LogUtil.debug("LiveVideoActivity", "connect to socketio with uri: $uri")

            val opt = IO.Options()
            // forceNew gives this model its own connection instead of a shared cached manager, so
            // clearing one model does not close another's socket; the camera id travels as a query
            // parameter.
            opt.forceNew = true
            opt.query = "camera_id=$cameraIndex"

            val socket = IO.socket(uri, opt)

            socket.off("connect")
            socket.off("camera_discuss")
            socket.off("availability")
            socket.off("current_connections")

            socket.on("connect", ConnectLogListener(socket))
            socket.on("camera_discuss", object : Emitter.Listener {
                override fun call(vararg os: Any?) {
                    LogUtil.info("OpenClassCameraTAG", "camera_discuss :" + socket.id())
                    // Each argument of the event is treated as one message object; a
                    // non-JSONObject argument or a missing field throws inside the listener before
                    // the batch insert runs.
                    val jsonArray = JSONArray()
                    os.indices.forEach { index ->
                        jsonArray.put(os[index])
                        println(os[index])
                        val json = os[index] as JSONObject
                        val content = json.getString("content")
                        val name = json.getString("name")
                        val photoUrl = json.getString("photourl")
                        val sendTime = json.getString("sendtime")
                        val userIndex = json.getInt("user_index")
                        val index = json.getInt("index")

                        // Items reach messages one at a time, while the database receives the
                        // collected array in a single insert after the loop.
                        messages.setDiscussItem(CameraDiscussItem(content, index, userIndex, sendTime, name, photoUrl))

                    }

                    BabyOnlineSQLiteOpenHelper.insert(getApplication<Application>(), LivingVideoDiscuss::class.java, jsonArray)
                }
            })
            socket.on("camera_close", object : Emitter.Listener {
                override fun call(vararg os: Any?) {
                    // A camera_close event is reported through closeEvents with the value true;
                    // its arguments are ignored.
                    closeEvents.setOnline(true)
                }

            })

            socket.on("current_connections", CurrentConnectionsLogListener(socket))
            socket.on("availability", AvailabilityLogListener(socket))

            // Listeners are registered before connect so the connect event and early messages are
            // not missed.
            socket.connect()

            this.socket = socket
        }
    }

    override fun onCleared() {
        super.onCleared()
        // off() with no arguments drops every listener before disconnecting, so events arriving
        // during disconnect no longer reach messages or the database.
        this.socket?.off()
        this.socket?.disconnect()
        this.socket = null
    }

    fun sendDiscussion(content: String): Single<CameraDiscussItem> {

        // Copied to a local so the Single keeps the socket present at call time even if onCleared
        // later nulls the field.
        val socket = this.socket
        return if (socket == null) {
            Single.error(RuntimeException("socket is null!"))
        } else {
            // The message is emitted when the Single is subscribed, once per subscription, and the
            // outcome arrives later through the server's Ack.
            Single.create { it: SingleEmitter<CameraDiscussItem> ->
                val json = JSONObject()
                json.put("camera_index", cameraIndex)
                json.put("user_index", userIndex)
                json.put("replay_index", 0)
                json.put("content", content)
                // my_index starts as -1 and is replaced by the server's id once acknowledged, as
                // is the local sendtime.
                json.put("my_index", "-1")
                json.put("sendtime", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))
                socket.emit("camera_discuss", json, Ack { os ->
                    try {
                        // All three ack fields are read before result is checked, so an ack
                        // without id or sendtime fails with JSONException even when result is not
                        // OK.
                        val result = (os[0] as JSONObject).getString("result")
                        val id = (os[0] as JSONObject).getInt("id")
                        val sendTime = (os[0] as JSONObject).getString("sendtime")
                        if ("OK" == result) {
                            // Fill in the sender's name and photo from the local person table.
                            var name = ""
                            var photoUrl = ""
                            // db is a Cursor over person rows whose my_index equals the sender's
                            // userIndex; only the first row is used.
                            val db = BabyOnlineSQLiteOpenHelper.getDB().rawQuery("select * from person where my_index = $userIndex", null)
                            if (db.moveToFirst()) {
                                name = db.getString(db.getColumnIndex("name"))
                                photoUrl = db.getString(db.getColumnIndex("photourl"))

                                json.put("name", name)
                                json.put("photourl", photoUrl)
                            } else {
                                json.put("name", "")
                                json.put("photourl", "")
                            }
                            db.close()

                            json.put("my_index", id)
                            json.put("sendtime", sendTime)

                            val contentValues = ContentValues()
                            BabyOnlineSQLiteOpenHelper.json2contentValue(json, contentValues)

                            BabyOnlineSQLiteOpenHelper.fixCols(contentValues, LivingVideoDiscuss::class.java)

                            // With CONFLICT_IGNORE, a row that violates a table constraint is
                            // skipped without error and the send still succeeds.
                            BabyOnlineSQLiteOpenHelper.getDB().insertWithOnConflict("living_video_discuss",
                                    null, contentValues, SQLiteDatabase.CONFLICT_IGNORE)

                            val disItem = CameraDiscussItem(content, id, userIndex, sendTime, name, photoUrl)
                            // The caller's Single completes first, then the same item is pushed
                            // into messages.
                            it.onSuccess(disItem)
                            messages.setDiscussItem(disItem)

                        } else {
                            // A non-OK result fails the Single with the result text and id, and
                            // nothing is stored.
                            it.onError(RuntimeException("send camera discussion result:$result id:$id"))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        AppHelper.logError(e)
                        it.onError(e)

                    }
                })
            }
        }

    }

}
