/*
 * Base activity that holds the device, spec and application state used by the navigation subclass,
 * and handles leaving, restarting and teardown.
 */
package de.lorvenix.gba.navigation

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import de.lorvenix.gba.GbaApplication
import de.lorvenix.gba.component.GbaMainActivity
import de.lorvenix.gba.component.SplashScreen
import de.lorvenix.portal.dto.DeviceInfo
import de.lorvenix.portal.dto.ProjectSpecification

import io.paperdb.Paper

open class MainActivityBase : AppCompatActivity(), GbaMainActivity {


  lateinit var deviceInfo: DeviceInfo
  lateinit var mySpec: ProjectSpecification
  lateinit var appContext: GbaApplication

  /**
   * Flags the application for restart before closing this activity.
   */
  fun userExit() {
    appContext.setRestart(true)
    finish()
  }

  /**
   * Resets the stored menu position to 0, relaunches the splash screen in a new task and ends the
   * process.
   */
  override fun resetMenuIndexAndKillYourself() {
    Paper.book().write("lastPos", 0)
    val restart = Intent(this, SplashScreen::class.java)
    restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(restart)
    finish()
    Runtime.getRuntime().exit(0)
  }

  /**
   * Stops event delivery to this activity and announces its destruction by broadcast.
   */
  override fun onDestroy() {
    super.onDestroy()
    appContext.eventBus.unregister(this)
    this.sendBroadcast(Intent("de.tellavio.broadcast.destroy"))
  }
}
