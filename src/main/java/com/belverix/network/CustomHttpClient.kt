/*
 * Wraps the Fast Android Networking library so a screen can send a form-style GET or POST request,
 * or a multipart upload, and get the reply body as a string through one of two callbacks. Each
 * request shows the optional progress dialog, checks connectivity, then builds and queues the
 * request. The JSON "status" field of the reply picks the path: 1 goes to the success callback, 3
 * sends the user to the login screen, and anything else goes to the failure callback. Every path
 * ends in a private helper that cancels the dialog and shows any non-empty message as a long
 * toast.
 */
package com.belverix.network

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.widget.Toast
import com.elnerio.investments.login.LoginActivity
import com.elnerio.investments.util.NetworkConnection
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.StringRequestListener
import com.google.gson.Gson
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is held for the client's lifetime and is used for toasts, for the connectivity
 * check and, on status 3, to start the login screen and finish itself.
 */
class CustomHttpClient(private val activity: Activity) {
    enum class Method {
        GET, POST
    }

    /**
     * Queues the request and returns at once; the outcome arrives later through success or
     * failure, except on status 3, where neither is called. For POST each map entry becomes a form
     * body parameter, for GET a query parameter, both at medium priority. Example: the reply
     * {"status":1,"message":" Saved "} toasts "Saved" and passes the whole reply text to success,
     * while {"status":2,"message":"Bad"} toasts "Bad" and passes the reply to failure.
     */
    fun executeHttp(
        strUrl: String,
        postParameters: HashMap<String, String>,
        progress: ProgressDialog?,
        success: OnSuccess?,
        failure: OnFailure?,
        type: Method
    ) {

        // The dialog is shown before the connectivity check so that every branch below, including
        // the offline and exception branches, can close it through a helper.
        if (progress != null) {
            progress.show()
        }
        try {
            if (NetworkConnection.getInstance(activity).isOnline(activity)) {
                val anRequest = if (type == Method.POST) {
                    val anBuilder = AndroidNetworking.post(strUrl)
                    anBuilder.setPriority(Priority.MEDIUM)
                    for (key in postParameters.keys) {
                        anBuilder.addBodyParameter(key, postParameters[key])
                    }
                    anBuilder.build()
                } else {
                    val anBuilder = AndroidNetworking.get(strUrl)
                    anBuilder.setPriority(Priority.MEDIUM)
                    // Each map entry is sent as a query parameter.
                    for (key in postParameters.keys) {
                        anBuilder.addQueryParameter(key, postParameters[key])
                    }
                    anBuilder.build()
                }
                anRequest.getAsString(object : StringRequestListener {
                    override fun onResponse(response: String?) {
                        if (response != null) {
                            println(
                                "From " + strUrl +
                                        " get " + response
                            )
                            try {
                                val json = JSONObject(response)
                                // optInt gives 0 when "status" is missing or not a number, so such
                                // replies fall through to the failure branch.
                                if (json.optInt("status") == 1) {
                                    // showToastAndSuccess may throw from the success callback. Any
                                    // exception lands in the catch below, which then also calls
                                    // the failure callback with the same response.
                                    showToastAndSuccess(json.optString("message").trim(), success, response, progress)
                                }
                                else if (json.optInt("status") == 3) {
                                    // Status 3 sends the user back to the login screen
                                    showToast(json.optString("message").trim(), progress)
                                    // No callback runs on this path. The calling activity is
                                    // finished right after it starts the login screen.
                                    activity.startActivity(
                                        Intent(
                                            activity,
                                            LoginActivity::class.java
                                        )
                                    )
                                    activity.finish()
                                } else {
                                    showToastAndFailure(json.optString("message"), failure, response, progress)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // This is reached when the body is not a JSON object. The empty
                                // message suppresses the toast, and the failure callback still
                                // receives the raw body.
                                showToastAndFailure("", failure, response, progress)
                            }
                        } else {
                            // With a null body a status-0 JSON string is built, so the failure
                            // callback gets the same shape as a server error.
                            showToastAndFailure("Network Error", failure, "{\"status\":0,\"message\":\"Network Error\"}", progress)
                        }
                    }

                    override fun onError(anError: ANError?) {
                        println(anError!!.message.toString())
                        println(
                            "From " + strUrl +
                                    " get " + anError.message
                        )
                        // The toast shows the whole error's text, while the callback receives a
                        // built status-0 JSON object that carries only the error's message.
                        showToastAndFailure(anError.toString(), failure, "{\"status\":0,\"message\":\"${anError.message}\"}", progress)
                    }
                })
            } else {
                // When the connectivity check reports offline, no request is queued and the
                // failure callback gets a built status-0 reply at once.
                showToastAndFailure("Please provide internet", failure, "{\"status\":0,\"message\":\"Please provide internet\"}", progress)
            }
        } catch (e: Exception) {
            // This catch covers only the work done before the request is queued; the listener
            // methods run later, outside this try.
            e.printStackTrace()
            showToastAndFailure(e.message!!, failure, "{\"status\":0,\"message\":\"Something went wrong\"}", progress)
        }
    }
    /**
     * Sends a multipart upload at high priority. Each postParameters entry becomes a text part,
     * and each postFileParameters value is taken as a file path and attached under its key. The
     * file map has a default but sits before other parameters, so callers that leave it out must
     * name the arguments after it. The reply is handled the same way as in executeHttp.
     */
    fun executeMultipartHttp(
        strUrl: String,
        postParameters: HashMap<String, String>,
        postFileParameters: HashMap<String, String> = HashMap(),
        progress: ProgressDialog?,
        success: OnSuccess?,
        failure: OnFailure?
    ) {

        if (progress != null) {
            progress.show()
        }
        try {
            if (NetworkConnection.getInstance(activity).isOnline(activity)) {
                var anupload = AndroidNetworking.upload(strUrl)
                    .setTag("UPLOADING")
                for (key in postParameters.keys) {
                    anupload.addMultipartParameter(key, postParameters[key])
                }
                for (key in postFileParameters.keys) {
                    anupload.addMultipartFile(key, File(postFileParameters[key]))
                }
                anupload.setPriority(Priority.HIGH)
                    .build().getAsString(object : StringRequestListener {
                        override fun onResponse(response: String) {
                            println(
                                "From " + strUrl +
                                        " get " + response
                            )
                            try {
                                val json = JSONObject(response)
                                if (json.optInt("status") == 1) {
                                    showToastAndSuccess(json.optString("message").trim(), success, response, progress)
                                } else if (json.optInt("status") == 3) {
                                    // Status 3 sends the user back to the login screen
                                    showToast(json.optString("message").trim(), progress)
                                    activity.startActivity(
                                        Intent(
                                            activity,
                                            LoginActivity::class.java
                                        )
                                    )
                                    activity.finish()
                                } else {
                                    showToastAndFailure(json.optString("message"), failure, response, progress)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                // A body that is not a JSON object goes to the failure callback
                                // without a toast.
                                showToastAndFailure("", failure, response, progress)
                            }
                        }

                        override fun onError(anError: ANError?) {
                            println(anError!!.message.toString())
                            println(
                                "From " + strUrl +
                                        " get " + anError.message
                            )
                            showToastAndFailure(anError.toString(), failure, "{\"status\":0,\"message\":\"${anError.message}\"}", progress)
                        }
                    })
            } else {
                showToastAndFailure("Please provide internet", failure, "{\"status\":0,\"message\":\"Please provide internet\"}", progress)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showToastAndFailure(e.message!!, failure, "{\"status\":0,\"message\":\"Something went wrong\"}", progress)
        }
    }
    /**
     * Serializes the map to a JSON object string with Gson; for example, a one-entry map gives
     * {"id":"5"}.
     */
    private fun toJson(postParameters: HashMap<String, String>): String {
        return Gson().toJson(postParameters)
    }

    @Throws(JSONException::class)
    private fun showToastAndSuccess(
        string: String,
        success: OnSuccess?,
        result: String,
        progress: ProgressDialog?
    ) {
        // The dialog is cancelled before the callback runs, so it closes even if the callback
        // throws.
        progress?.cancel()
        // An empty message shows no toast; callers pass "" to skip it.
        if (string.length > 0) {
            Toast.makeText(activity, string, Toast.LENGTH_LONG).show()
        }
        // onSucess is the interface's own spelling and must be kept when implementing it.
        success?.onSucess(result)
    }

    /**
     * Called only on status 3, where neither callback runs.
     */
    private fun showToast(
        string: String,
        progress: ProgressDialog?
    ) {
        progress?.cancel()
        if (string.length > 0) {
            Toast.makeText(activity, string, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * A null callback only skips the last step; the dialog is still cancelled and the toast still
     * shown.
     */
    private fun showToastAndFailure(
        string: String,
        failure: OnFailure?,
        result: String,
        progress: ProgressDialog?
    ) {
        progress?.cancel()
        if (string.length > 0) {
            Toast.makeText(activity, string, Toast.LENGTH_LONG).show()
        }
        failure?.onFailure(result)
    }

    private fun showToastAndNoInternet(
        string: String,
        failure: OnFailure?,
        result: String,
        progress: ProgressDialog?
    ) {
        progress?.cancel()
        if (string.length > 0) {
            Toast.makeText(activity, string, Toast.LENGTH_LONG).show()
        }
        failure?.onFailure(result)
    }


    /**
     * Declared as a fun interface so Kotlin callers can pass a lambda. Its method may throw
     * JSONException, which the reply handler catches and turns into a failure call.
     */
    fun interface OnSuccess {
        @Throws(JSONException::class)
        fun onSucess(result: String)
    }

    /**
     * A plain interface, so Kotlin callers implement it with an object expression rather than a
     * lambda. The string it receives is either the raw reply or a built status-0 JSON text.
     */
    interface OnFailure {
        fun onFailure(string: String)
    }

}
