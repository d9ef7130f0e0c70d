/*
 * Scans the app's assets/environments folder and builds one EnvironmentImpl for each subfolder
 * from ca_trusted.txt, ca_untrusted.txt and pritelio_data.json. initialize calls loadEnvironments,
 * which calls readAssetFile once for each file, and then passes the resulting list to
 * EnvironmentProvider. If any subfolder lacks one of the three files, the whole load stops with a
 * RuntimeException and no environments are handed over.
 */
package com.pritelio.sdk.bl.core.environment

import android.content.Context
import android.content.res.AssetManager
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson

object EnvironmentInitializer {
    fun loadEnvironments(context: Context): ArrayList<EnvironmentImpl> {
        val gson = Gson()
        val environments = ArrayList<EnvironmentImpl>()
        Logger.i("before loading assets")
        // A null or empty listing skips the loop below, so the method returns an empty list.
        val environmentsFolder = context.assets.list("environments")
        Logger.i("environmentsFolder: ${environmentsFolder?.contentToString()}")
        // Some asset managers (Robolectric's) list the files under the folders as "eu/ca_trusted.txt";
        // the first segment is the folder either way.
        environmentsFolder?.map { it.substringBefore('/') }?.distinct()?.forEach { envName ->
            val path = "environments/${envName}"
            Logger.i("before loading path $path")
            val resourcesInFolder = context.assets.list(path)
            Logger.i("resourcesInFolder: ${resourcesInFolder?.contentToString()}")
            // All three names are checked before any file is read. For example, a folder holding
            // only ca_trusted.txt throws when the check reaches ca_untrusted.txt.
            arrayListOf("ca_trusted.txt", "ca_untrusted.txt", "pritelio_data.json").forEach {
                if (resourcesInFolder == null || !resourcesInFolder.contains(it)) {
                    throw RuntimeException("expected to find ${it} in ${path}")
                }
            }
            Logger.i("Got all expected files")
            val assetManager = context.assets
            if (assetManager != null) {
                Logger.i("start reading files from $path")
                val caTrusted: String = readAssetFile(assetManager, "$path/ca_trusted.txt")
                Logger.i("caTrusted size: ${caTrusted.length}")
                val caUntrusted: String =
                    readAssetFile(assetManager, "$path/ca_untrusted.txt")
                Logger.i("caUntrusted size: ${caUntrusted.length}")
                val pritelioDataString: String =
                    readAssetFile(assetManager, "$path/pritelio_data.json")
                Logger.i("pritelioData size: ${pritelioDataString.length}")
                // Keys missing from the JSON leave envIndicator and logTag null, and those are
                // replaced with empty strings below. A missing isDefault reads as false.
                val pritelioJson =
                    gson.fromJson(pritelioDataString, PritelioJsonFile::class.java)
                Logger.i("$path/pritelio_data.json")
                Logger.i("pritelio_data: $pritelioDataString")
                Logger.i("pritelioData: $pritelioJson")
                // The subfolder name becomes the environment's env value, so two environments can
                // share a name only if the folder listing repeats it after the distinct step.
                environments.add(EnvironmentImpl(
                    context = context,
                    env = envName,
                    isDefault = pritelioJson.isDefault,
                    envIndicator = pritelioJson.envIndicator ?: "",
                    trustedCertificate = caTrusted,
                    untrustedCertificate = caUntrusted,
                    logTag = pritelioJson.logTag ?: ""
                ))
            }
            Logger.i("finished loading environment $envName")
        }

        Logger.i("finished loading environments ${environments.size} environments")
        return environments

    }

    /**
     * Reads the content of an asset file and returns it as a string.
     */
    fun readAssetFile(assetManager: AssetManager, fileName: String): String =
        StringBuilder().apply {
            Logger.i("reading file $fileName")
            // The use block closes the stream even when reading throws. The whole file is read
            // into memory and decoded as UTF-8.
            assetManager.open(fileName).use { inputStream ->
                Logger.i("opened file $fileName")
                append(String(inputStream.readBytes(), Charsets.UTF_8))
            }
        }.also { contents ->
            Logger.i("finished reading file $fileName size ${contents.length}")
        }.toString()

    /**
     * Always returns true when it returns at all. A missing required file reaches the caller as
     * the RuntimeException from loadEnvironments, not as false.
     */
    fun initialize(context: Context): Boolean {
        Logger.i("Pritelio Environments initialize started")
        val environments = loadEnvironments(context)
        Logger.i("Pritelio Environments loaded ${environments.size} environments")
        // Passes the loaded list, which may be empty, to the shared EnvironmentProvider through
        // setAvailableEnvironments.
        EnvironmentProvider.instance.also {
            it.setAvailableEnvironments(environments)
        }
        Logger.i("Pritelio Environments initialize finished")
        return true
    }
}
