/*
 * Checks the plan screens and the trial reminder through the activities' own clicks.
 * UpgradeActivity shows the current plan and hands the chosen one to SubscriptionActivity, whose
 * pages lead to PaymentActivity; a paid plan then shows up in Home's profile menu. Plans travel
 * between screens as string extras keyed by UpgradeActivity's key getters, and the saved plan
 * lives in OnboardingPrefs. The reminder tests seed the launch counter and first-launch date in
 * the "subscription" preferences, start Home, and inspect the dialogs that hold a tvExpireTime
 * view. Server state is read and written under synchronized(server).
 */
package net.fenvavo

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.view.View
import android.widget.TextView
import billing.Billing
import net.fenvavo.activities.HomeActivity
import net.fenvavo.activities.PaymentActivity
import net.fenvavo.activities.SubscriptionActivity
import net.fenvavo.activities.UpgradeActivity
import net.fenvavo.models.Subscription
import net.fenvavo.util.OnboardingPrefs
import net.fenvavo.util.PlanType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/** Plans: UpgradeActivity -> SubscriptionActivity's plan pages -> PaymentActivity (billing stand-in) -> Home; the trial reminder. */
class PlansTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds A with each pair as a string extra and runs it through setup(), so its views are
     * created and resumed before the test clicks them.
     */
    private inline fun <reified A : Activity> start(vararg extras: Pair<String, String>): A =
        Robolectric.buildActivity(A::class.java, Intent(app, A::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }).setup().get()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Gives the visibility of each id in argument order, so asserts compare whole lists such as
     * [true, true, false].
     */
    private fun Activity.shown(vararg ids: Int) = ids.map { findViewById<View>(it).visibility == View.VISIBLE }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Pops the next started intent from the shadow, so each call returns a different launch, or
     * null.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity

    @Test
    fun upgradeShowsTheCurrentPlanAndOpensThePlanPages() {
        // With no type extra, the screen treats the user as free: both plan cards show and the
        // feature list is hidden.
        val free = start<UpgradeActivity>()
        assertEquals("You're a free member", free.text(R.id.tvType))
        assertEquals(listOf(true, true, false), free.shown(R.id.rlSolo, R.id.rlGrowth, R.id.llFeatures))
        free.click(R.id.btnGrowthLearnMore)
        val pages = free.next()
        assertEquals(SubscriptionActivity::class.java.name, pages.component!!.className)
        assertEquals("GROWTH", pages.getStringExtra(UpgradeActivity.getSelectedKey()))
        // Choosing a plan also finishes UpgradeActivity.
        assertTrue(free.isFinishing)

        val solo = start<UpgradeActivity>(UpgradeActivity.getTypeKey() to "SOLO")
        assertEquals("You're a Solo member", solo.text(R.id.tvType))
        // A Solo member sees only the Growth card and the feature list.
        assertEquals(listOf(false, true, true), solo.shown(R.id.rlSolo, R.id.rlGrowth, R.id.llFeatures))
        solo.click(R.id.tvTypeOfSubscription)
        solo.next().let {
            assertEquals("SOLO", it.getStringExtra(UpgradeActivity.getTypeKey()))
            assertEquals("SOLO", it.getStringExtra(UpgradeActivity.getSelectedKey()))
        }

        val growth = start<UpgradeActivity>(UpgradeActivity.getTypeKey() to "GROWTH")
        assertEquals("Growth Host", growth.text(R.id.tvTypeOfSubscription))
        assertEquals(listOf(false, false, true), growth.shown(R.id.rlSolo, R.id.rlGrowth, R.id.llFeatures))
        growth.click(R.id.ivBack)
        assertTrue(growth.isFinishing)
    }

    @Test
    fun planPagesOpenAtTheSelectedPlanAndOpenPayment() {
        // The type extra is the string "null", not a missing extra; selecting GROWTH opens page 1.
        val pages = start<SubscriptionActivity>(UpgradeActivity.getTypeKey() to "null", UpgradeActivity.getSelectedKey() to "GROWTH")
        assertEquals(1, pages.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).currentItem)
        // On page 1 only the left arrow shows; moving to page 0 swaps the arrows.
        assertEquals(listOf(true, false), pages.shown(R.id.ivLeftNav, R.id.ivRightNnav))
        pages.click(R.id.ivLeftNav)
        assertEquals(listOf(false, true), pages.shown(R.id.ivLeftNav, R.id.ivRightNnav))
        assertEquals(listOf(true, true), pages.shown(R.id.btnSoloHost, R.id.btnGrowthHost))
        pages.click(R.id.btnGrowthHost)
        val payment = pages.next()
        assertEquals(PaymentActivity::class.java.name, payment.component!!.className)
        assertEquals("GROWTH", payment.getStringExtra("TYPE"))
        assertTrue(pages.isFinishing)
    }

    @Test
    fun thePlanPagesHideWhatTheSavedPlanHolds() {
        OnboardingPrefs.saveSubscriptionType(app, "SOLO")
        // A saved SOLO plan hides the Solo button; a saved GROWTH plan hides both buttons.
        val solo = start<SubscriptionActivity>(UpgradeActivity.getSelectedKey() to "SOLO")
        assertEquals(listOf(false, true), solo.shown(R.id.btnSoloHost, R.id.btnGrowthHost))
        OnboardingPrefs.saveSubscriptionType(app, "GROWTH")
        val growth = start<SubscriptionActivity>(UpgradeActivity.getSelectedKey() to "GROWTH")
        assertEquals(listOf(false, false), growth.shown(R.id.btnSoloHost, R.id.btnGrowthHost))
    }

    @Test
    fun paymentChargesOnlyWhenPaidAndHomeShowsThePlan() {
        val user = signIn()
        val payment = start<PaymentActivity>("TYPE" to "SOLO")
        assertEquals("Solo Host", payment.text(R.id.tvPlan))
        // Without Billing.allowNextPayment() the charge fails: a toast appears, no plan is saved
        // locally or on the server, and the screen stays open.
        payment.click(R.id.btnPay)
        assertEquals(app.getString(R.string.payment_not_completed), ShadowToast.getTextOfLatestToast())
        assertNull(OnboardingPrefs.getSubscriptionType(app))
        synchronized(server) { assertNull(server.subscriptions[user.uid]) }
        assertFalse(payment.isFinishing)

        Billing.allowNextPayment()
        payment.click(R.id.btnPay)
        // A successful payment finishes the screen asynchronously. After that, both the local plan
        // and the server's subscription are SOLO.
        waitFor { payment.isFinishing }
        assertEquals(app.getString(R.string.payment_successful), ShadowToast.getTextOfLatestToast())
        assertEquals("SOLO", OnboardingPrefs.getSubscriptionType(app))
        synchronized(server) { assertEquals(PlanType.SOLO, server.subscriptions[user.uid]!!.type) }

        // subscription is static and outlives earlier activities, so it is cleared to make the
        // wait below see this Home's fetch.
        HomeActivity.subscription = null
        val home = start<HomeActivity>()
        waitFor { HomeActivity.subscription != null }
        home.click(R.id.ivProfile)
        val menu = shadowOf(app).latestPopupWindow.contentView
        assertEquals("SOLO Host", menu.findViewById<TextView>(R.id.tvExpireDate).text.toString())
        menu.findViewById<View>(R.id.trUpgrade).performClick()
        assertEquals("SOLO", home.next().getStringExtra(UpgradeActivity.getTypeKey()))
    }

    /**
     * Seeds the launch counter and backdates the first launch; for example, firstDaysAgo = 2
     * stores now minus 172,800,000 ms. apply() updates the in-memory values at once, so the Home
     * started next reads them.
     */
    private fun launches(count: Long, firstDaysAgo: Int) = app.getSharedPreferences("subscription", Context.MODE_PRIVATE).edit()
        .putLong("launch_count", count).putLong("date_first_launch", System.currentTimeMillis() - firstDaysAgo * 86_400_000L).apply()

    /**
     * Keeps only reminder dialogs, recognised by their tvExpireTime view, so other dialogs that
     * Home shows do not count.
     */
    private fun expiryDialogs() = ShadowDialog.getShownDialogs().filter { it.findViewById<View?>(R.id.tvExpireTime) != null }

    /** Starts Home, waits for its own subscription fetch (sent after the reminder's) and for the background tasks. */
    private fun launchHome() {
        // No fetch produces this value, so the wait below ends only when this launch writes
        // timestamp.
        HomeActivity.timestamp = Long.MIN_VALUE
        start<HomeActivity>()
        waitFor { HomeActivity.timestamp != Long.MIN_VALUE }
        val flushed = AtomicBoolean()
        // SERIAL_EXECUTOR runs tasks in order, so once this marker task runs, every background
        // task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute { flushed.set(true) }
        waitFor { flushed.get() }
    }

    @Test
    fun trialReminderOnTheThirdLaunchOpensUpgrade() {
        signIn(daysAgo = 10)
        // Two recorded launches plus this start make the third launch, two days after the first.
        launches(2, firstDaysAgo = 2)
        val home = start<HomeActivity>()
        waitFor { expiryDialogs().isNotEmpty() }
        val dialog: Dialog = expiryDialogs().single()
        assertEquals("Your Free trail will end in 19 Days!", dialog.findViewById<TextView>(R.id.tvExpireTime).text.toString())
        dialog.findViewById<View>(R.id.btnUpgrade).performClick()
        assertEquals(UpgradeActivity::class.java.name, home.next().component!!.className)
        // The close button dismisses the dialog.
        dialog.findViewById<View>(R.id.ivClose).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun trialReminderWaitsForThreeLaunchesADayAndNoPlan() {
        val user = signIn(daysAgo = 40)
        // Each Home start adds one to launch_count, so seeding 1 makes this the second launch.
        launches(1, firstDaysAgo = 2)
        launchHome()                      // second launch
        assertTrue(expiryDialogs().isEmpty())
        // The count is 2 and the first launch is now, so this third launch falls within the first
        // day and shows nothing.
        launches(2, firstDaysAgo = 0)
        launchHome()                      // third launch, within the first day
        assertTrue(expiryDialogs().isEmpty())
        synchronized(server) { server.subscriptions[user.uid] = Subscription(PlanType.GROWTH, Date(System.currentTimeMillis() + 86_400_000L), true) }
        // Seeded to 3, this start is the fourth launch, and the active Growth plan suppresses the
        // reminder.
        launches(3, firstDaysAgo = 2)
        launchHome()                      // a plan: no reminder
        assertTrue(expiryDialogs().isEmpty())
        synchronized(server) { server.subscriptions.remove(user.uid) }
        // The counter is not reseeded here. The fifth launch, two days on and with the plan
        // removed, shows the expired reminder, and launch_count reads 5 afterwards.
        launchHome()
        waitFor { expiryDialogs().isNotEmpty() }
        assertEquals("Your Free trail has Expired!", expiryDialogs().single().findViewById<TextView>(R.id.tvExpireTime).text.toString())
        assertEquals(5L, app.getSharedPreferences("subscription", Context.MODE_PRIVATE).getLong("launch_count", 0))
    }
}
