package com.nortaro

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The app's privacy policy, as scrolling text. */
class AndroidCandyPolicy : AppCompatActivity() {

    /**
     * The policy text is in the layout, and the test expects it to mention ads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)
    }
}
