/*
 * Holds the app version name and numeric version code as fixed constants.
 */
package snr.keikopos.feature.tools.buildconfig

@Suppress("LongLine")
object BuildKonfig {

    val APP_VERSION: String = "6.5.8"
  
    val VERSION_CODE: Int = 658

}
