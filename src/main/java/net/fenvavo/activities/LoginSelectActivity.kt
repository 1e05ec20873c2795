/*
 * Login choice screen where two text buttons open the social sign-in and sign-up activities, and
 * four feature lines fade in one after another. Each 800 ms alpha animation is assigned to its
 * view, and its end callback makes that view visible, then builds and assigns the next animation.
 * This gives the order host video, record dual screen, draw on screen, share. Views are looked up
 * by id inside each callback, so the chain depends on the layout ids staying in place.
 */
package net.fenvavo.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import net.fenvavo.R

class LoginSelectActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login_select)

        // Each button only starts the next activity; this one is not finished, so Back returns
        // here.
        findViewById<AppCompatTextView>(R.id.tvSignIn).setOnClickListener {
            startActivity(Intent(this, SocialSignInActivity::class.java))
        }

        findViewById<AppCompatTextView>(R.id.tvSignUp).setOnClickListener {
            startActivity(Intent(this, SocialSignUpActivity::class.java))
        }

        // Fade the feature lines in one after another
        val animation = AlphaAnimation(0.0F, 1.0F)
        // Four lines at 800 ms each means the whole chain takes about 3200 ms once the first fade
        // runs.
        animation.duration = 800
        val tvHostVideo = findViewById<TextView>(R.id.tvHostVideo)
        // This assigns the animation to the view without calling startAnimation; the later steps
        // move on only when this animation reports its end.
        tvHostVideo.animation = animation

        // The listener is set right after assigning the animation so it is in place before the
        // fade can end, since onAnimationEnd is the only trigger for the next step.
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                // Marks the line visible after the fade ends so it stays shown once the animation
                // no longer applies.
                findViewById<TextView>(R.id.tvHostVideo).visibility = View.VISIBLE

                // Each step builds a fresh AlphaAnimation instead of reusing the first one, so
                // every view gets its own timing and listener.
                val animation2 = AlphaAnimation(0.0F, 1.0F)
                animation2.duration = 800
                val tvRecordDualScreen = findViewById<TextView>(R.id.tvRecordDualScreen)
                tvRecordDualScreen.animation = animation2
                animation2.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationEnd(animation2: Animation?) {
                        findViewById<TextView>(R.id.tvRecordDualScreen).visibility = View.VISIBLE

                        val animation3 = AlphaAnimation(0.0F, 1.0F)
                        animation3.duration = 800
                        val tvDurawOnScreen = findViewById<TextView>(R.id.tvDrawOnScreen)
                        tvDurawOnScreen.animation = animation3
                        animation3.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationEnd(animation3: Animation?) {
                                findViewById<TextView>(R.id.tvDrawOnScreen).visibility = View.VISIBLE

                                val animation4 = AlphaAnimation(0.0F, 1.0F)
                                animation4.duration = 800
                                val tvShare = findViewById<TextView>(R.id.tvShare)
                                tvShare.animation = animation4
                                animation4.setAnimationListener(object : Animation.AnimationListener {
                                    override fun onAnimationEnd(animation4: Animation?) {
                                        // Last step of the chain: nothing further is started after
                                        // the share line becomes visible.
                                        findViewById<TextView>(R.id.tvShare).visibility = View.VISIBLE
                                    }

                                    // The repeat and start callbacks are required by the interface
                                    // but are empty at every level.
                                    override fun onAnimationRepeat(animation4: Animation?) {

                                    }

                                    override fun onAnimationStart(animation4: Animation?) {

                                    }
                                })
                            }

                            override fun onAnimationRepeat(animation3: Animation?) {

                            }

                            override fun onAnimationStart(animation3: Animation?) {

                            }
                        })
                    }

                    override fun onAnimationRepeat(animation2: Animation?) {

                    }

                    override fun onAnimationStart(animation2: Animation?) {

                    }
                })
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
    }
}
