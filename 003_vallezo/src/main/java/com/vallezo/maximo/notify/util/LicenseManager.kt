/*
 * Keeps a cached license for the application, backed by the ISLICENSE row whose application is
 * NOTIFY, and runs as a recurring background task that refreshes that cache from the row.
 * getLicense loads the cache on first use, seeding the row from the bundled informer.lic resource
 * when none exists; updateLicense writes or deletes the row and the cache together; the recurring
 * task reloads whenever the row's UPDATEDATE moves past lastUpdated. The require and check methods
 * only read the cache, so they throw missingLicense until one of the loading paths has filled it.
 */
package com.vallezo.maximo.notify.util

import com.vallezo.maximo.notify.err.InformerException
import com.vallezo.maximo.util.MXServerFactory
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.rmi.RemoteException
import javax.xml.bind.JAXBException
import psdi.mbo.SqlFormat
import psdi.server.MXServer
import psdi.util.MXApplicationException
import psdi.util.MXException

object LicenseManager : InformerThreadIndefinite("Informer-LicenseManager", 60000 , false, true, NotifyConstants.INFORMER_LOGGER) {
    /**
     * Shared by every caller and by the background run; null until a load succeeds or after a
     * license is removed.
     */
    private var license: License? = null
    /**
     * Date of the row version last loaded or written; the poll compares UPDATEDATE against it to
     * decide whether to reload.
     */
    private var lastUpdated: java.util.Date? = null

    /**
     * Parses license text, turning a JAXB parse failure into informer#jaxberror and a
     * NullPointerException into informer#missingLicense.
     */
    fun getLicense(xml: String?): License {
        try {
            return License.getLicense(xml)
        } catch (e: JAXBException) {
            throw MXApplicationException("informer", "jaxberror", arrayOf("License", e.message), e)
        } catch (e: NullPointerException) {
            throw MXApplicationException("informer", "missingLicense", e)
        }
    }

    @Throws(MXException::class, RemoteException::class)
    fun getLicense(): License? {
        // Loads only while the cache is empty; once set, later calls return the cached value
        // without querying.
        if (license == null) {
            val licSet = MXServerFactory.getMXServer().getMboSet("ISLICENSE", MXServerFactory.getMXServer().systemUserInfo)
            if (licSet != null) {
                licSet.use {
                    try {
                        val sqlf = SqlFormat("application=:1")
                        sqlf.setObject(1, "MAXAPPS", "APP", "NOTIFY")
                        licSet.where = sqlf.format()
                        if (licSet.isEmpty) {
                            // No stored row yet: the license bundled on the classpath is copied
                            // into a new row, so later loads and polls read it from the database.
                            // That row gets no UPDATEDATE here; the first poll stamps one.
                            val `is` = License::class.java.getResourceAsStream("/informer.lic")
                                ?: throw MXApplicationException("informer", "missingLicense")
                            val br = BufferedReader(InputStreamReader(`is`))
                            var line: String? = null
                            val sb = StringBuilder()
                            try {
                                while (br.readLine().also { line = it } != null) {
                                    sb.append(line).append("\n")
                                }
                                val lic = licSet.add()
                                lic.setValue("APPLICATION", "NOTIFY", 2L)
                                lic.setValue("LICENSE", sb.toString(), 2L)
                                licSet.save()
                                license = License.getLicense(sb.toString())
                            } catch (e: IOException) {
                                logger.debug("Error getting initial license value;", e)
                                license = null
                            }
                        } else {
                            license = getLicense(licSet.getMbo(0).getString("LICENSE"))
                        }
                    } catch (e: MXException) {
                        // A system#major error leaves license unset, so the method returns null
                        // instead of failing.
                        if("system".equals(e.errorGroup, ignoreCase = true)&&"major".equals(e.errorKey, ignoreCase =true)) {
                            // system#major errors are ignored here.
                        }else{
                            throw e;
                        }
                    }
                }
            }
        }
        return license
    }

    fun updateLicense(newLicense: String?) {
        try {
            // Null or blank text removes the stored license rather than being parsed.
            if (newLicense == null || newLicense.isBlank()) {
                LicenseManager.updateLicense(null as License?)
            } else {
                val license = License.getLicense(newLicense)
                LicenseManager.updateLicense(license)
            }
        } catch (e: JAXBException) {
            InformerLoggers.informer.info("Error importing license.", e)
            throw MXApplicationException("informer", "invalidLicense")
        } catch (e: IOException) {
            InformerLoggers.informer.info("Error importing license.", e)
            throw MXApplicationException("informer", "invalidLicense")
        } catch (e: NullPointerException) {
            InformerLoggers.informer.info("Error importing license.", e)
            throw MXApplicationException("informer", "invalidLicense")
        }
    }
    fun updateLicense(newLicense: License?) {
        // The same timestamp goes into UPDATEDATE and lastUpdated, so the next poll finds no later
        // date and does not reload this write.
        val now: java.util.Date = MXServer.getMXServer().getDate()
        val licSet = MXServerFactory.getMXServer().getMboSet("ISLICENSE", MXServerFactory.getMXServer().systemUserInfo)
        if(licSet != null) {
            licSet.use {
                licSet.where = "application= 'NOTIFY'"
                // Reuses the existing row when present, otherwise creates one; with a null license
                // that row is deleted.
                val licenseMbo = licSet.getMbo(0) ?: licSet.add()
                if (newLicense == null) {
                    licenseMbo.delete()
                } else {
                    licenseMbo.setValue("APPLICATION", "NOTIFY", 2L)
                    licenseMbo.setValue("LICENSE", newLicense.toString(), 2L)
                    licenseMbo.setValue("UPDATEDATE", now, 2L)
                }
                licSet.save()
            }
        }
        this.license = newLicense
        this.lastUpdated = now
    }

    fun requireValidLicense(): License {
        val license = this.license ?: throw InformerException("missingLicense");
        if (!license.isValid) throw InformerException("invalidLicenseReason", arrayOf(license.invalidReason));
        return license
    }
    fun checkLicenseForCount(userCount: Int): Boolean{
        val lic = requireValidLicense()
        // A negative licensed count means no limit, and development licenses skip the check: with
        // a limit of 20, a count of 20 passes and 21 fails.
        return (lic.isForDevelopment || lic.userCount < 0 || userCount <= lic.userCount)
    }
    fun requireValidLicenseForCount(userCount: Int){
        val lic = this.requireValidLicense()
        if(!checkLicenseForCount(userCount)) {
            throw InformerException("exceedLicenseUserCount", arrayOf(lic.userCount.toString()))
        }
    }

    fun requireValidLicenseForDeviceCount(deviceCount: Int){
        val lic = this.requireValidLicense()
        // Same rules as the user check: a negative deviceCount is unlimited and development
        // licenses are exempt.
        if(!lic.isForDevelopment && lic.deviceCount >= 0 && deviceCount > lic.deviceCount) {
            throw InformerException("exceedLicenseDeviceCount", arrayOf(lic.deviceCount.toString()))
        }
    }

    override fun initTask() {

    }

    override fun cleanUpTask() {

    }

    override fun runRecurringInformerTask() {
        getNewMboSet("ISLICENSE").use {licSet ->
            val sqlf = SqlFormat("application=:1")
            sqlf.setObject(1, "MAXAPPS", "APP", "NOTIFY")
            licSet.where = sqlf.format()
            if (!licSet.isEmpty) {
                val lic = licSet.getMbo(0)
                if(!lic.isNull("LICENSE")) {
                    // Rows without a date, such as the one seeded by getLicense, are stamped now
                    // so the comparison below has a value.
                    if(lic.isNull("UPDATEDATE")) {
                        lic.setValue("UPDATEDATE", MXServer.getMXServer().date, 2L)
                        licSet.save();
                    }
                    val date = lic.getDate("UPDATEDATE")
                    // The first poll adopts the stored license unconditionally, even if getLicense
                    // already filled the cache.
                    if (lastUpdated == null) {
                        lastUpdated = date
                        license = getLicense(lic.getString("LICENSE"))
                    } else {
                        // Reload the license if it was updated since it was last read.
                        if (date.after(lastUpdated)) {
                            license = getLicense(lic.getString("LICENSE"))
                            lastUpdated = date
                        }
                    }
                }
            }
        }
    }



}
