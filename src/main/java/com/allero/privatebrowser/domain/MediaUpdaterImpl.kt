package com.allero.privatebrowser.domain

import com.facebook.crypto.exception.CryptoInitializationException
import com.facebook.crypto.exception.KeyChainException
import java.io.File
import java.io.FileFilter
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.apache.commons.io.IOUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Decrypts existing media that was encrypted with the legacy crypto and saves it back in place.
 *
 * Will start work on instantiation and notify Observers through the handler, with an
 * MediaUpdateState object.
 *
 * Calls to workPossible, and the current state of the object will be accurate.
 *
 * @param[handler] Used to post the Observers callbacks.
 * @param[encryptedMediaDir] The directory containing any existing videos or images.
 * @param[encryptedFullThumbsDir] The directory containing any existing cached full size thumbnails.
 * @param[legacyCrypto] Used to decrypt the existing files.
 * @param[dao] Used to check if work to update has already been done.
 * @property[dirsToClear] The files in these directories will be deleted before
 * the update work starts. Default is empty.
 * @param[backupDir] The original encrypted files will be copied to this directory.
 * @property[tempDir] Used as a temporary location for decrypted files, that will then be copied
 * back into their original location(after the original files are deleted). Defaults to a new
 * temporary directory.
 * @property[tracker] Used for sending any tracking events. Defaults to NoOpTracker.
 */
class MediaUpdaterImpl(
        val handler: Runner,
        private val encryptedMediaDir: File,
        private val encryptedFullThumbsDir: File,
        private val legacyCrypto: LegacyCrypto,
        val dao: IDao,
        var dirsToClear: Array<File> = emptyArray(),
        var backupDir: File,
        var tempDir: File = createTempDir(),
        var tracker: Tracker = NoOpTracker()
) : MediaUpdater() {
    
    /**
     * Stays NotStarted until the background thread has counted the files.
     */
    override var state: MediaUpdateState = NotStarted

    init {
        // Compared with true because get is nullable; an absent key means the work still has to
        // run.
        if (dao.get(FINISHED, Boolean::class.java) == true) {
            state = Finished
            logger.info("nothing to update, finished")
            notifyObservers()
            tracker.trackEvent(TRACKER_CATEGORY, "no_work")
        } else {
            // Work runs off the constructing thread, so state may still be NotStarted right after
            // construction.
            Thread {
                startExecutor()
            }.start()
        }
    }

    /**
     * clear the files
     */
    private fun clearDirectory(directoryToClear : File) {
        // A path that is not a directory is only logged, and nothing is deleted.
        if (directoryToClear.isDirectory) {
            directoryToClear.listFiles(FileFilter {
                it != null
                        && it.exists()
                        && it.isFile
            }).forEach { file ->
                logger.info("deleting: ${file.absoluteFile}")
                file.delete()
            }
        } else {
            logger.error("$directoryToClear was not a directory")
        }
    }

    /**
     * Copies the encrypted backup. Decrypts the file, if successfully then overwrites the original encrypted file
     * with the unencrypted data
     */
    @Throws(CryptoInitializationException::class, KeyChainException::class, IOException::class)
    internal fun decryptAndSave(file: File) {
        run {
            logger.debug("START backup    : ${file.absolutePath}")
            // The backup is made first, so a failed decryption still leaves the original both in
            // place and in backupDir.
            file.copyTo(File(backupDir, file.name), overwrite = true)
            logger.debug("END   backup    : ${file.absolutePath}")
        }
        run {
            logger.debug("START decrypting: ${file.absolutePath}")
            val decryptedInput = legacyCrypto.decryptedInputStream(file)
            // Decrypted data goes to a temp file, so the original is deleted only after a full
            // decrypted copy exists.
            val tempFile = File.createTempFile("temp", ".file", tempDir)
            try {
                FileOutputStream(tempFile).use { out -> decryptedInput.use { IOUtils.copy(it, out) } }
            } catch (e: IOException) {
                tempFile.delete()
                throw e
            }
            logger.debug("END   decrypting: ${file.absolutePath}")
            run {
                // If anything above throws, this step never runs and the original stays encrypted.
                file.delete()
                logger.debug("deleting ${file.absolutePath}")
            }
            run {
                logger.debug("START copying ${tempFile.absolutePath} to ${file.absolutePath}")
                tempFile.copyTo(file, overwrite = true)
                logger.debug("END   copying ${tempFile.absolutePath} to ${file.absolutePath}")
            }
            run {
                logger.debug("deleting: ${tempFile.absolutePath}")
                tempFile.delete()
            }
        }
    }

    private fun queueDirectoryDecryption(executorService: ExecutorService, dir: File, finished: ((File) -> Unit)? = null) {
        // walk recurses into subdirectories, but only regular files are queued.
        dir.walk().forEach { file ->
            if (file.isFile) {
                executorService.execute {
                    logger.info("decrypting: ${file.absolutePath}")
                    try {
                        decryptAndSave(file)
                    } catch (e: Exception) {
                        logger.error("issue with: ${file.absolutePath}", e)
                    }
                    finished?.invoke(file)
                    logger.info("finished:   ${file.absolutePath}")
                }
            }
        }
    }

    private fun startExecutor() {
        // Counts only the top-level entries of the media directory; thumbnails are not part of
        // total. A media directory that does not exist yet holds none.
        val numOfFiles = encryptedMediaDir.list()?.size ?: 0
        logger.info("num files to decrypt: $numOfFiles")

        if (numOfFiles > 0) {
            tracker.trackEvent(TRACKER_CATEGORY, "start_available", value = numOfFiles.toLong())
            state = InProgress(0, numOfFiles)
            notifyObservers()

            // The backup directory must exist before worker threads copy into it.
            if (!backupDir.exists()) {
                backupDir.mkdirs()
            }

            // Clearing is done before any decryption task is queued.
            dirsToClear.forEach { clearDirectory(it) }

            logger.info("starting executor")
            // Media and thumbnail tasks share these three worker threads.
            val executor = Executors.newFixedThreadPool(3)
            queueDirectoryDecryption(executor, encryptedMediaDir) {
                notifyObservers()
                // The three workers count on one state.
                synchronized(this) { (state as InProgress).finished++ }
            }
            queueDirectoryDecryption(executor, encryptedFullThumbsDir)
            // shutdown still lets the queued tasks run, and the wait blocks until they are all
            // done.
            executor.shutdown()
            executor.awaitTermination(java.lang.Long.MAX_VALUE, TimeUnit.NANOSECONDS)
            tracker.trackEvent(TRACKER_CATEGORY, "work_finished", value = numOfFiles.toLong())
        } else {
            tracker.trackEvent(TRACKER_CATEGORY, "empty_work")
        }

        // Finished is set only after every task has ended, or when there was nothing to do.
        state = Finished
        logger.info("finished")
        // Persisting the flag makes later instances skip the work from their init block.
        dao[FINISHED] = true
        notifyObservers()
    }

    /**
     * Posts the Observers callbacks through the handler.
     */
    override fun notifyObservers() {
        // Observers run on whatever thread the handler posts to, not on a worker thread.
        handler.post {
            setChanged()
            super.notifyObservers()
        }
    }

    /**
     * Always true. Observable.notifyObservers reads its own changed flag, not this method, so
     * notifyObservers sets that flag before each notification.
     */
    override fun hasChanged(): Boolean {
        return true
    }

    override fun workPossible(): Boolean {
        // True only when the media directory exists and has at least one entry.
        return encryptedMediaDir.exists() && !encryptedMediaDir.list().isEmpty()
    }

    companion object {
        val logger : Logger = LoggerFactory.getLogger(MediaUpdaterImpl::class.java)
        private const val TRACKER_CATEGORY = "media_updater"
    }
}
