/*
 * Shows an opening page that moves on to HomeActivity either when the user taps the finish text or
 * when a ten-second timer runs out, whichever happens first. The shared timer field lets onDestroy
 * cancel the countdown once the activity is gone.
 */
package com.elnerio.investments

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_first_page.*

class FirstPageActivity : AppCompatActivity() {
    private lateinit var timer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_page)
        tvFirstPageFinish.setOnClickListener {
            startActivity(Intent(this@FirstPageActivity,HomeActivity::class.java))
            finish()
        }
            // Counts down 10000 ms in 1000 ms steps, so onTick runs about ten times and does
            // nothing. Only onFinish acts, opening the home screen and closing this one.
            timer = object: CountDownTimer(10000, 1000) {
                override fun onTick(millisUntilFinished: Long) {

                }

                override fun onFinish() {
                    startActivity(Intent(this@FirstPageActivity,HomeActivity::class.java))
                    finish()
                }
            }
        timer.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops a pending onFinish from opening HomeActivity after this activity
        // has already been destroyed, for example after a tap.
        timer.cancel()
    }

}
