package com.melraro.android.lnas.babyonline.fragment

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.ViewModelProviders
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.preference.PreferenceManager
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import com.melraro.android.babyonline.AccountUtils
import com.melraro.android.babyonline.TheAppLike
import com.melraro.android.babyonline.data.BabyOnlineSQLiteOpenHelper
import com.melraro.android.babyonline.data.LivingVideoDiscuss
import e.b.s
import e.b.t
import e.c.b.a
import e.c.b.b
import e.c.b.e_2
import e.c.c.a.a_2
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

class CameraDiscussViewModel(app: Application, val cameraIndex: Int, val userIndex: Int) :
        AndroidViewModel(app) {

    val messages = CameraDiscussLiveData()

    val closeEvents = OnlineStateLiveData()

    private var socket: e_2? = null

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

        val host = pref.getString("key-nodejs-url", null)
        if (!TextUtils.isEmpty(host)) {
            val uri = "$host/camera_discuss_realtime"
            d.i.c.a.a("LiveVideoActivity", "connect to socketio with uri: $uri")

            val opt = b.a()
            opt.w = true
            opt.p = "camera_id=$cameraIndex"

            val socket = b.a(uri, opt)

            socket.c("connect")
            socket.c("camera_discuss")
            socket.c("availability")
            socket.c("current_connections")

            socket.e("connect", ConnectLogListener(socket))
            socket.e("camera_discuss", object : a_2 {
                override fun a(vararg os: Any?) {
                    d.i.c.a.c("OpenClassCameraTAG", "camera_discuss :" + socket.E())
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

                        messages.setDiscussItem(CameraDiscussItem(content, index, userIndex, sendTime, name, photoUrl))

                    }

                    BabyOnlineSQLiteOpenHelper.insert(getApplication<Application>(), LivingVideoDiscuss::class.java, jsonArray)
                }
            })
            socket.e("camera_close", object : a_2 {
                override fun a(vararg os: Any?) {
                    closeEvents.setOnline(true)
                }

            })

            socket.e("current_connections", CurrentConnectionsLogListener(socket))
            socket.e("availability", AvailabilityLogListener(socket))

            socket.z()

            this.socket = socket
        }
    }

    override fun onCleared() {
        super.onCleared()
        this.socket?.y()
        this.socket = null
    }

    fun sendDiscussion(content: String): s<CameraDiscussItem> {

        val socket = this.socket
        return if (socket == null) {
            s.c(RuntimeException("socket is null!"))
        } else {
            s.b { it: t<CameraDiscussItem> ->
                val json = JSONObject()
                json.put("camera_index", cameraIndex)
                json.put("user_index", userIndex)
                json.put("replay_index", 0)
                json.put("content", content)
                json.put("my_index", "-1")
                json.put("sendtime", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))
                socket.a("camera_discuss", json, a { os ->
                    try {
                        val result = (os[0] as JSONObject).getString("result")
                        val id = (os[0] as JSONObject).getInt("id")
                        val sendTime = (os[0] as JSONObject).getString("sendtime")
                        if ("OK" == result) {
                            // Fill in the sender's name and photo from the local person table.
                            var name = ""
                            var photoUrl = ""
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

                            BabyOnlineSQLiteOpenHelper.getDB().insertWithOnConflict("living_video_discuss",
                                    null, contentValues, SQLiteDatabase.CONFLICT_IGNORE)

                            val disItem = CameraDiscussItem(content, id, userIndex, sendTime, name, photoUrl)
                            it.d(disItem)
                            messages.setDiscussItem(disItem)

                        } else {
                            it.a(RuntimeException("send camera discussion result:$result id:$id"))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        AccountUtils.logError(e)
                        it.a(e)

                    }
                })
            }
        }

    }

}
