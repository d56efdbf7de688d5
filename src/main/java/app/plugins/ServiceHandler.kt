/*
 * One class plays many unrelated roles, chosen by the integer type, and keeps each role's state in
 * five untyped slots whose meaning changes from role to role. Each secondary constructor fills the
 * slots for one role, and the matching methods cast the slots back, so a method works only on an
 * instance built by the constructor that sets up the slots it reads. The roles include file and
 * text sharing, Firebase App Check token exchange and request headers, instance-ID request
 * building, secure-storage cipher choice and migration callbacks, auth profile updates, camera
 * capture wiring, TTML cues, storage-list paging and event scheduling. Methods such as onResponse,
 * onSuccess, get and toString branch on type when called.
 */
package app.plugins

import adapters.ReaderProxy
import adapters.TaskExecutors
import adapters.TokenSuccessTask

import analytics.MeasurementClient

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.Pair
import android.util.Range
import android.util.Size

import androidx.lifecycle.AuthoritySupplier

import appcheck.AppCheckClient
import appcheck.ExchangeResponse

import appcheckapi.AppCheckSource

import authcore.RequestHeaderSources

import authutil.PackageIdentity
import authutil.Require

import av.EncoderAudioSpec
import av.ResponseContinuation

import backends.BackendRegistry

import backoff.RetryState

import binding.BoundProvider

import callbacks.CallbackCombiner

import cameracore.CameraSource
import cameracore.CaptureCallback
import cameracore.CaptureRequestBuilder
import cameracore.DeferredSurface
import cameracore.FixedSurface
import cameracore.FormatOptions
import cameracore.ImageReaderSource
import cameracore.OutputSpec
import cameracore.StillCaptureConfig
import cameracore.UseCaseOptions

import capture.CaptureInput
import capture.CaptureOutput
import capture.CloseAction
import capture.ImageConsumer
import capture.ProcessingConsumer
import capture.ProcessingNode
import capture.ProgressCallback

import captions.TimedCues

import certs.Signatures
import certs.Texts

import channels.PreferencePair

import checks.Args

import ciphers.AesStorageCipher
import ciphers.BiometricKeyCipher
import ciphers.KeyAlgorithm
import ciphers.KeyCipher
import ciphers.StorageAlgorithm
import ciphers.StorageCipher

import com.antonkarpenko.ffmpegkit.StoreEventTask
import com.google.android.gms.internal.firebase_auth_api.AccountUser
import com.google.android.gms.internal.firebase_auth_api.AuthBackend
import com.google.android.gms.internal.firebase_auth_api.BackendCallback
import com.google.android.gms.internal.firebase_auth_api.ListHolder
import com.google.android.gms.internal.firebase_auth_api.LocaleHeaders
import com.google.android.gms.internal.firebase_auth_api.LookupReply
import com.google.android.gms.internal.firebase_auth_api.Passkeys
import com.google.android.gms.internal.firebase_auth_api.Response
import com.google.android.gms.internal.firebase_auth_api.ResponseCallback
import com.google.android.gms.internal.firebase_auth_api.SecureToken
import com.google.android.gms.internal.firebase_auth_api.SignedInState
import com.google.android.gms.internal.firebase_auth_api.UpdateReply
import com.google.android.gms.internal.firebase_auth_api.UpdateRequest
import com.google.android.gms.internal.measurement.EventLogger
import com.google.android.gms.internal.measurement.kb_2
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.crypto.tink.proto.KeyData
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.crypto.tink.shaded.protobuf.ByteString
import com.google.firebase.auth.FirebaseAuthRegistrar
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.storage.ListResult
import com.google.firebase.storage.StorageReference

import common.FlagSupplier
import common.Strings

import components.DependencyContainer
import components.InstanceCreator
import components.QualifiedKey

import config.AppMetadata
import config.ExecutorOptions
import config.TargetOptions

import core.CaptureUnpacker
import core.Fail
import core.LogTypes
import core.Slots

import cues.CueBuilder
import cues.CueData

import dev.fluttercommunity.plus.share.SharePlusPendingIntent

import diagnostics.Errors

import dispatch.BackgroundContext

import dual.DualOutConfig
import dual.DualSurfaceNode
import dual.LinkCallback

import encryptedprefs.EncryptedPreferences

import events.EventBuilder

import factories.InstanceFactory

import fbcore.AppException
import fbcore.AppHandle

import fileerrors.FileErrors

import fileprovider.PathResolver

import fis.InstallationsApi
import fis.InstallationsClient

import flowinternal.Markers

import flows.StateHolder

import futures.FutureChains

import guards.Unsupported

import heartbeat.HeartbeatController
import heartbeat.HeartbeatInfo
import heartbeat.HeartbeatSource

import iid.TokenListener

import imaging.ColorRange
import imaging.MetadataReader
import imaging.TransformInfo

import injection.ValueFactory
import injection.ValueProvider

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.Objects
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

import javax.crypto.Cipher

import lazyinit.LazyValue

import lazyproviders.ComponentProvider

import listeners.ReaderListener

import media.SearchUtil

import model.Version

import modules.AppModule

import ops.JpegOperation

import org.json.JSONException
import org.json.JSONObject

import persistence.EventStore

import platform.UserAgentSource

import processing.Edge
import processing.SurfaceEdge
import processing.SurfaceLinkTransform

import readerfactory.ReaderFactory

import recording.CaptureAudioSettings

import results.Deferred

import rpc.MessengerRpc

import runtime.EventContext
import runtime.EventRuntime
import runtime.Payload

import safety.SafeCloseReader

import scheduling.EventScheduler

import securestorage.MigrationCallback
import securestorage.SecureStorage
import securestorage.StorageOptions

import sessions.AppEnvironment
import sessions.SessionEventSink
import sessions.SessionGenerator
import sessions.SessionReporter

import settings.RemoteSettings
import settings.SettingsCache
import settings.SettingsFetcher
import settings.SettingsStore

import share.ShareResultManager

import shared.BiometricStorageCipher
import shared.ConvertOperation
import shared.DefaultOperation
import shared.InstanceRequest
import shared.StepOperation
import shared.TransformOperation

import text.Joiner
import text.StatusParser

import textutil.Suffixes

import threading.Support

import ttml.AnchorSpan
import ttml.TtmlArea
import ttml.TtmlElement

import util.Checks
import util.Failures

import values.Ignored

import api.Encoding
import api.Event
import api.ScheduleCallback
import api.Transformer

// Multi-purpose handler: [type] selects which role the five slots play.
class ServiceHandler(
    @JvmField var first: Any?,
    @JvmField var second: Any?,
    @JvmField var third: Any?,
    @JvmField var fourth: Any?,
    @JvmField var fifth: Any?,
    @JvmField val type: Int

) : ResponseCallback,
    Continuation<Any?, Task<Any?>>, InstanceCreator, ValueFactory, MigrationCallback, InstanceFactory, TimedCues {

    companion object {
        @JvmField
        var counter = 0

        /**
         * Base address for the three token-exchange URL templates in exchangeAppCheckToken. It is
         * a mutable static, so a change applies to every instance from then on.
         */
        @JvmField
        var appCheckBaseUrl = "https://firebaseappcheck.googleapis.com"

        /**
         * Builds a type 7 holder for key data. idRequirement must be present exactly when the
         * output prefix type is not RAW: RAW with idRequirement 5 fails, and any other prefix type
         * with a null idRequirement fails too. The slots then hold the type URL, value, key
         * material type, prefix type and idRequirement, in that order.
         */
        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun fromTypeUrl(
            typeUrl: String,
            value: ByteString,
            keyMaterialType: KeyData.KeyMaterialType,
            outputPrefixType: OutputPrefixType,
            idRequirement: Int?
        ): ServiceHandler? {
            if (idRequirement != null && outputPrefixType == OutputPrefixType.RAW) {
                Failures.generalSecurity("Cannot set idRequirement for OutputPrefixType RAW")
            } else if (idRequirement == null && outputPrefixType != OutputPrefixType.RAW) {
                Failures.generalSecurity("Cannot have null idRequirement unless OutputPrefixType is RAW")
            } else {
                // Every character must lie between '!' and '~', which is printable ASCII without
                // the space. A type URL with a space at index 3 therefore throws, and the message
                // names position 3.
                for (i in 0 until typeUrl.length) {
                    val character = typeUrl[i]
                    if (character < '!' || character > '~') {
                        throw GeneralSecurityException(
                            "typeURL " + typeUrl + " contains non-ascii character at position "
                                    + i
                        )
                    }
                }
                // Type 7 keeps the type URL, value, key material type, prefix type and
                // idRequirement in slot order.
                return ServiceHandler(typeUrl, value, keyMaterialType, outputPrefixType, idRequirement, 7)
            }
            return null
        }

        /**
         * Returns the text before the first slash, which the MIME merging in shareFiles uses as
         * the top-level type, so "image/png" gives "image". A null value or one without a slash
         * gives "*", so such values match each other when compared.
         */
        @JvmStatic
        fun firstPathSegment(path: String?): String {
            return if (path != null && path.contains("/")) {
                path.substring(0, path.indexOf("/"))
            } else "*"
        }
    }

    /**
     * Type 2 wires a still-capture pipeline. Second holds the built capture request, third the
     * Slots node shared by the callbacks and readers, fourth the ProcessingNode and fifth the
     * CaptureInput. It must run on the main thread, the config must carry a capture unpacker, and
     * a reader-provider option is rejected.
     */
    constructor(
        config: StillCaptureConfig,
        size: Size,
        characteristics: CameraCharacteristics,
        noMetadata: Boolean
    ) : this(null, null, null, null, null, 2) {
        Support.checkMainThread()
        this.first = config
        // The unpacker copies the config's capture settings into the request builder. Without one
        // no request can be built, so construction stops here.
        val unpacker = config.retrieveOption(UseCaseOptions.OPTION_CAPTURE_UNPACKER, null) as CaptureUnpacker?
        if (unpacker == null) {
            Errors.raise(
                config.retrieveOption(TargetOptions.OPTION_TARGET_NAME, config.toString()) as String,
                "Implementation is missing option unpacker for "
            )
            throw NullPointerException()
        }
        val requestBuilder = CaptureRequestBuilder()
        unpacker.unpack(config, requestBuilder)
        this.second = requestBuilder.build()
        // The Slots node gathers the pipeline's parts as they are made. Fifth gets the input,
        // second and third the safe-close readers, fourth the output, and sixth the plain reader
        // when metadata is off. Release() reads them back from these places.
        val node = Slots()
        node.first = null
        node.sixth = null
        this.third = node
        // When no IO executor is configured, Checks.ioExecutor() is used. It is handed to the
        // processing node together with the camera characteristics.
        val executor = config.retrieveOption(ExecutorOptions.OPTION_IO_EXECUTOR, Checks.ioExecutor()) as Executor?
        Objects.requireNonNull(executor)
        val processingNode = ProcessingNode(executor, characteristics)
        this.fourth = processingNode
        val formats = ArrayList<Int>()
        // A non-zero output format requests two outputs (RAW_SENSOR and JPEG), which makes
        // dualOutput true below. Otherwise a single format is used: the buffer format wins, then
        // image format JPEG_R or RAW_SENSOR is kept, and any other value becomes JPEG (for
        // example, YUV_420_888 becomes JPEG).
        if ((config.retrieveOption(FormatOptions.OPTION_OUTPUT_FORMAT, 0) as Int) != 0) {
            formats.add(ImageFormat.RAW_SENSOR)
            formats.add(ImageFormat.JPEG)
        } else {
            // An explicit buffer format takes priority over the image format option, for example
            // buffer format YUV_420_888 with image format JPEG_R yields a single YUV_420_888
            // output.
            val bufferFormat = config.retrieveOption(StillCaptureConfig.OPTION_BUFFER_FORMAT, null) as Int?
            val format: Int
            if (bufferFormat != null) {
                format = bufferFormat
            } else {
                val imageFormat = config.retrieveOption(FormatOptions.OPTION_IMAGE_FORMAT, null) as Int?
                format = if (imageFormat != null && imageFormat == ImageFormat.JPEG_R) ImageFormat.JPEG_R
                else if (imageFormat != null && imageFormat == ImageFormat.RAW_SENSOR) ImageFormat.RAW_SENSOR else ImageFormat.JPEG
            }
            formats.add(format)
        }
        val inputFormat = config.inputFormat()
        if (config.retrieveOption(StillCaptureConfig.OPTION_READER_PROVIDER, null) != null) {
            Unsupported.unsupported()
            throw NullPointerException()
        }
        // The two edges carry images from the capture input to the consumers set further down. The
        // primary edge feeds the consumer picked by the metadata mode, and the secondary edge
        // always feeds ImageConsumer mode 2.
        val primaryImageEdge = Edge()
        val secondaryImageEdge = Edge()
        val input = CaptureInput(size, inputFormat, formats, noMetadata, primaryImageEdge, secondaryImageEdge)
        this.fifth = input
        // The node may be wired only once. The check requires that neither the input nor the
        // primary reader has been set on it yet, and both are assigned right after.
        Checks.checkState(
            "CaptureNode does not support recreation yet.",
            node.fifth == null && node.second == null
        )
        node.fifth = input
        // The progress callback watches the node and receives every camera callback in both modes.
        val progress = ProgressCallback(node, 0)
        val dualOutput = formats.size > 1
        val reader: ImageReaderSource
        val secondaryReader: MetadataReader?
        val secondaryCallback: CaptureCallback?
        val cameraCallback: CaptureCallback
        val consumer: ImageConsumer
        // With metadata, each MetadataReader's callback is combined with progress so both see
        // every capture. In dual mode the two readers use formats JPEG and RAW_SENSOR whatever
        // inputFormat is. Without metadata, a plain reader in inputFormat is used, kept in
        // node.sixth, and only progress receives camera callbacks.
        if (!noMetadata) {
            val primaryReader: MetadataReader
            if (dualOutput) {
                primaryReader = MetadataReader(size.width, size.height, ImageFormat.JPEG, 4)
                reader = primaryReader
                cameraCallback = CallbackCombiner.combine(progress, primaryReader.captureCallback)
                secondaryReader = MetadataReader(size.width, size.height, ImageFormat.RAW_SENSOR, 4)
                secondaryCallback = CallbackCombiner.combine(progress, secondaryReader.captureCallback)
            } else {
                primaryReader = MetadataReader(size.width, size.height, inputFormat, 4)
                reader = primaryReader
                cameraCallback = CallbackCombiner.combine(progress, primaryReader.captureCallback)
                secondaryCallback = null
                secondaryReader = null
            }
            consumer = ImageConsumer(node, 0)
        } else {
            val handle = ReaderFactory.newInstance(size.width, size.height, inputFormat, 4)
            reader = ReaderProxy(handle)
            node.sixth = reader
            consumer = ImageConsumer(node, 1)
            secondaryCallback = null
            secondaryReader = null
            cameraCallback = progress
        }
        // The secondary callback is installed only in dual mode, and it is non-null there only
        // when metadata is enabled.
        input.cameraCallback = cameraCallback
        if (dualOutput && secondaryCallback != null) {
            input.secondaryCallback = secondaryCallback
        }
        // The primary reader's surface becomes the input surface in the input format. Setting it a
        // second time fails the state check.
        val surface = reader.surface
        Objects.requireNonNull(surface)
        Checks.checkState("The surface is already set.", input.surface == null)
        input.surface = FixedSurface(surface, size, inputFormat)
        // The reader is wrapped in SafeCloseReader so that release() can hand the wrapper to the
        // surface's termination listener.
        node.second = SafeCloseReader(reader)
        // Both readers report new images to a ReaderListener on the same node, running on the
        // main-thread executor.
        reader.setOnImageAvailableListener(ReaderListener(node, 5), Checks.mainThreadExecutor())
        if (dualOutput && secondaryReader != null) {
            val secondarySurface = secondaryReader.surface
            Checks.checkState("The secondary surface is already set.", input.secondarySurface == null)
            input.secondarySurface = FixedSurface(secondarySurface, size, inputFormat)
            node.third = SafeCloseReader(secondaryReader)
            secondaryReader.setOnImageAvailableListener(ReaderListener(node, 5), Checks.mainThreadExecutor())
        }
        primaryImageEdge.consumer = consumer
        secondaryImageEdge.consumer = ImageConsumer(node, 2)
        // The capture output's request and error edges feed the processing node through
        // ProcessingConsumer modes 0 and 1. The node reads its input from that same output.
        val requestEdge = Edge()
        val errorEdge = Edge()
        val output = CaptureOutput(requestEdge, errorEdge, inputFormat, formats)
        node.fourth = output
        processingNode.input = output
        requestEdge.consumer = ProcessingConsumer(processingNode, 0)
        errorEdge.consumer = ProcessingConsumer(processingNode, 1)
        // Installs one operation object per processing stage. The JPEG operation shares the
        // processing node's quirks.
        processingNode.inputOperation = StepOperation(9)
        processingNode.jpegOperation = JpegOperation(processingNode.quirks)
        processingNode.bitmapOperation = StepOperation(8)
        processingNode.bytesOperation = TransformOperation(7)
        processingNode.imageOperation = ConvertOperation(8)
        processingNode.diskOperation = DefaultOperation()
        processingNode.postviewOperation = DefaultOperation()
        // The YUV operation is installed only for input format YUV_420_888 or when the processing
        // node reports its quirk.
        if (inputFormat == ImageFormat.YUV_420_888 || processingNode.hasQuirk) {
            processingNode.yuvOperation = TransformOperation(8)
        }
    }

    // Same slots as the primary constructor, with the first argument moved to the last slot.
    constructor(
        last: Any?,
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
        type: Int,
        rotated: Boolean
    ) : this(first, second, third, fourth, last, type)

    /**
     * Type 3 slots hold the update request first, then the user, the signed-in client, the token,
     * and last the callback that onFailure forwards to. The backend is only checked for null and
     * is not kept.
     */
    constructor(
        client: SignedInState,
        callback: ResponseCallback,
        user: AccountUser,
        token: SecureToken,
        request: UpdateRequest,
        backend: AuthBackend
    ) : this(request, user, client, token, callback, 3) {
        Objects.requireNonNull(backend)
    }

    /**
     * Type 4 keeps the callback, client, token, request and backend, which onResponse() passes on
     * for the first looked-up user.
     */
    constructor(
        client: SignedInState,
        callback: ResponseCallback,
        token: SecureToken,
        request: UpdateRequest,
        backend: AuthBackend
    ) : this(callback, client, token, request, null, 4) {
        // The backend goes into fifth after the null check, because the delegated call left that
        // slot null.
        Objects.requireNonNull(backend)
        this.fifth = backend
    }

    /**
     * Type 8 keeps a fresh concurrent map in first, the client in second, the logger in third and
     * the handler map in fifth. An empty handler map is rejected.
     */
    constructor(source: MeasurementClient, logger: EventLogger, handlers: HashMap<*, *>) : this(
        ConcurrentHashMap<Any, Any>(),
        source,
        logger,
        null,
        handlers,
        8
    ) {
        Args.require(!handlers.isEmpty())
        this.fourth = kb_2.c
    }

    /**
     * Type 25 serves shareFiles, with the Context in first and the result manager in third. The
     * file-provider authority and the PendingIntent flags are computed lazily on first use, and
     * the authority supplier receives this instance.
     */
    constructor(context: Context, manager: ShareResultManager) : this(context, null, manager, null, null, 25) {
        this.fourth = LazyValue(AuthoritySupplier(this, 10))
        this.fifth = LazyValue(FlagSupplier(9))
    }

    /**
     * Type 17 chooses secure-storage algorithms. First and second hold the saved key and storage
     * algorithms, third and fourth the ones to use now, and fifth the options. hasAlgorithmChanged
     * compares the two pairs.
     */
    constructor(prefsPair: PreferencePair, keyCipherName: String, storageCipherName: String, options: StorageOptions) : this(
        null,
        null,
        null,
        null,
        options,
        17
    ) {
        val secondary = prefsPair.secondary
        val primary = prefsPair.primary
        // Saved names come from the primary preferences, and from the secondary ones only when the
        // primary lacks them.
        val savedKey = primary.getString("FlutterSecureSAlgorithmKey", null)
            ?: secondary.getString("FlutterSecureSAlgorithmKey", null)
        val savedStorage = primary.getString("FlutterSecureSAlgorithmStorage", null)
            ?: secondary.getString("FlutterSecureSAlgorithmStorage", null)
        var storageAlgorithm = StorageAlgorithm.AES_GCM_NoPadding
        var keyAlgorithm = KeyAlgorithm.AES_GCM_NoPadding
        val fallbackStorage = StorageAlgorithm.AES_CBC_PKCS7Padding
        val fallbackKey = KeyAlgorithm.RSA_ECB_PKCS1Padding
        // Only a complete saved pair counts. Otherwise the stored data is taken as written with
        // the fallback pair, RSA_ECB_PKCS1Padding and AES_CBC_PKCS7Padding. The biometric name
        // maps to the AES_GCM_NoPadding constants, and any other name with no enum constant makes
        // valueOf throw IllegalArgumentException.
        if (savedKey != null && savedStorage != null) {
            this.first = if ("AES_GCM_NoPadding_BIOMETRIC" == savedKey) keyAlgorithm else KeyAlgorithm.valueOf(savedKey)
            this.second = if ("AES_GCM_NoPadding_BIOMETRIC" == savedStorage) storageAlgorithm else StorageAlgorithm.valueOf(savedStorage)
        } else {
            this.first = fallbackKey
            this.second = fallbackStorage
        }
        // A requested algorithm whose minSdk is above the device's SDK level is replaced by the
        // fallback. So on an older device the storage choice can become AES_CBC_PKCS7Padding even
        // when AES_GCM_NoPadding was asked for.
        if ("AES_GCM_NoPadding_BIOMETRIC" != storageCipherName) {
            storageAlgorithm = StorageAlgorithm.valueOf(storageCipherName)
        }
        val sdk = Build.VERSION.SDK_INT
        this.fourth = if (storageAlgorithm.minSdk <= sdk) storageAlgorithm else fallbackStorage
        if ("AES_GCM_NoPadding_BIOMETRIC" != keyCipherName) {
            keyAlgorithm = KeyAlgorithm.valueOf(keyCipherName)
        }
        this.third = if (keyAlgorithm.minSdk <= sdk) keyAlgorithm else fallbackKey
        // The target pair is saved only when no complete pair was stored and the options allow
        // saving. This constructor never overwrites an existing saved pair.
        if ((savedKey == null || savedStorage == null) && !options.skipAlgorithmSave) {
            val editor = primary.edit()
            saveAlgorithms(editor)
            editor.apply()
        }
    }

    /**
     * Type 0 keeps the values in first, as a copy of the caller's map. Third and fourth map keys
     * to state holders that put() updates, and the StateProvider in fifth receives this instance.
     */
    constructor(prefs: Map<*, *>) : this(
        LinkedHashMap<Any?, Any?>(prefs),
        LinkedHashMap<Any?, Any?>(),
        LinkedHashMap<Any?, Any?>(),
        LinkedHashMap<Any?, Any?>(),
        null,
        0
    ) {
        this.fifth = StateProvider(this, 0)
    }

    /**
     * Type 6 serves addRequestHeaders, with the Context in first, the app handle in fourth and the
     * client-version prefix in third. Second later caches the package identity, and fifth holds a
     * locale for the next request.
     */
    constructor(context: Context, app: AppHandle, suffix: String) : this(
        null,
        null,
        null,
        null,
        null,
        6
    ) {
        Require.notNull(context)
        this.first = context
        Require.notNull(app)
        this.fourth = app
        this.third = "Android/Fallback/" + suffix
    }

    /**
     * Type 21 holds a parsed TTML document: the root in first, the sorted event times in second,
     * read-only styles in third, regions in fourth and embedded images in fifth.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(
        root: TtmlElement,
        styles: HashMap<*, *>,
        regions: HashMap<*, *>,
        images: HashMap<*, *>
    ) : this(
        root,
        null,
        Collections.unmodifiableMap(
            styles
        ),
        regions,
        images,
        21
    ) {
        // The TreeSet sorts the times and drops duplicates, so second is strictly increasing. The
        // binary search in nextEventIndex depends on that order.
        val treeSet = TreeSet<Long>()
        root.collectEventTimes(treeSet, false)
        val times = LongArray(treeSet.size)
        var index = 0
        for (time in treeSet) {
            times[index] = time
            index++
        }
        this.second = times
    }

    /**
     * Type 20 serves connectOutputEdge, with the dual surface node in first and the two cameras in
     * second and third.
     */
    constructor(camera: CameraSource, secondaryCamera: CameraSource, node: DualSurfaceNode) : this(
        node,
        camera,
        secondaryCamera,
        null,
        null,
        20
    )

    /**
     * All slots start null. Roles such as the spec builders expect their slots to be assigned
     * before their build method is called.
     */
    constructor(type: Int) : this(null, null, null, null, null, type)

    /**
     * Type 29 serves the App Check exchange: the Context in first, the API key in second, the
     * application id in third, the project id in fourth and the heartbeat provider in fifth. A
     * null project id is rejected because the exchange URL needs it.
     */
    constructor(app: AppHandle) : this(null, null, null, null, null, 29) {
        app.ensureActive()
        val context = app.context
        app.ensureActive()
        val options = app.options
        val heartbeatProvider = (app.component(AppCheckClient::class.java) as AppCheckClient).heartbeatProvider
        Require.notNull(context)
        Require.notNull(options)
        Require.notNull(heartbeatProvider)
        this.first = context
        this.second = options.apiKey
        this.third = options.applicationId
        this.fourth = options.projectId
        if (this.fourth == null) {
            Fail.illegalArgument("FirebaseOptions#getProjectId cannot be null.")
            throw NullPointerException()
        }
        this.fifth = heartbeatProvider
    }

    /**
     * Shared copies are staged in a share_plus folder under the cache. The Activity in second is
     * used when set, and the Context in first otherwise.
     */
    fun getShareCacheDir(): File {
        return File((second as Activity? ?: first as Context).cacheDir, "share_plus")
    }

    /**
     * Shares text or files described by a call map with the keys text, uri, subject, title, paths
     * and mimeTypes. Files are copied into the share folder, turned into content URIs under the
     * lazily found authority, and offered through a chooser that reports the picked target by
     * broadcast to SharePlusPendingIntent.
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(IOException::class)
    fun shareFiles(call: Map<String, Any?>) {
        val appContext = first as Context
        val cacheDir = getShareCacheDir()
        // Copies left by the previous share are deleted before new ones are made, so the folder
        // only holds the current share.
        val oldFiles = cacheDir.listFiles()
        if (cacheDir.exists() && oldFiles != null && oldFiles.isNotEmpty()) {
            oldFiles.forEach { it.delete() }
            cacheDir.delete()
        }

        val text = call["text"] as String?
        val uriString = call["uri"] as String?
        val subject = call["subject"] as String?
        val title = call["title"] as String?

        val dataUris = (call["paths"] as List<*>?)?.filterIsInstance<String>()?.toCollection(ArrayList())
        val mimeTypes = (call["mimeTypes"] as List<*>?)?.filterIsInstance<String>()?.toCollection(ArrayList())

        val fileUris: ArrayList<Uri>?
        if (dataUris != null) {
            fileUris = ArrayList(dataUris.size)
            for (path in dataUris) {
                val file = File(path)
                // A source path that already lies inside the share folder is refused with an IO
                // error, and the whole share stops.
                if (file.isContainedIn(getShareCacheDir())) {
                    Fail.ioError(Joiner.join("Shared file can not be located in '", getShareCacheDir().canonicalPath, "'"))
                    return
                }
                val shareDir = getShareCacheDir()
                if (!shareDir.exists()) {
                    shareDir.mkdirs()
                }
                val shareFile = File(shareDir, file.name)
                // The copy overwrites any file with the same name. Two source paths both named
                // a.txt therefore give two identical URIs, both pointing to the last copy.
                file.copyTo(shareFile, true)
                val context = second as Activity? ?: appContext
                val strategy = PathResolver.forAuthority(context, (fourth as LazyValue).value as String)
                val canonicalPath = try {
                    shareFile.canonicalPath
                } catch (e: IOException) {
                    FileErrors.raise(shareFile, "Failed to resolve canonical path for ")
                    return
                }
                // Pick the configured root with the longest path that contains the file.
                var root: Map.Entry<String, File>? = null
                for (candidate in strategy.roots.entries) {
                    val rootPath = candidate.value.path
                    // Each root is compared with a trailing slash added, so a root at
                    // /data/app/cache does not match /data/app/cache2/a.txt. When roots at
                    // /data/app and /data/app/cache both contain the file, the longer one wins.
                    if (PathResolver.normalize(canonicalPath).startsWith(PathResolver.normalize(rootPath) + "/")
                        && (root == null || rootPath.length > root.value.path.length)
                    ) {
                        root = candidate
                    }
                }
                if (root != null) {
                    val rootPath = root.value.path
                    // With root "cache" at /data/app/cache and file /data/app/cache/share_plus/a
                    // b.txt, the relative path is share_plus/a b.txt and the URI path is
                    // cache/share_plus/a%20b.txt. Slashes in the relative part stay unencoded.
                    val relativePath = if (rootPath.endsWith("/")) canonicalPath.substring(rootPath.length)
                    else canonicalPath.substring(rootPath.length + 1)
                    val encodedPath = Uri.encode(root.key) + "/" + Uri.encode(relativePath, "/")
                    fileUris.add(Uri.Builder().scheme("content").authority(strategy.authority).encodedPath(encodedPath).build())
                    continue
                }
                // A file outside every configured root cannot be given a URI, so the share stops
                // without sending anything.
                Fail.illegalArgument(Strings.concat("Failed to find configured root that contains ", canonicalPath))
                return
            }
        } else {
            fileUris = null
        }

        val intent = Intent().apply {
            // A share without paths is plain text. It sends the uri value when present, otherwise
            // the text, and adds subject and title only when they are not blank.
            if (fileUris == null) {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, uriString ?: text)
                if (!subject.isNullOrBlank()) {
                    putExtra(Intent.EXTRA_SUBJECT, subject)
                }
                if (!title.isNullOrBlank()) {
                    putExtra(Intent.EXTRA_TITLE, title)
                }
            } else {
                if (fileUris.isEmpty()) {
                    Fail.ioError("Error sharing files: No files found")
                    return
                }

                if (fileUris.size == 1) {
                    action = Intent.ACTION_SEND
                    type = if (!mimeTypes.isNullOrEmpty()) mimeTypes.first() else "*/*"
                    putExtra(Intent.EXTRA_STREAM, fileUris.first())
                } else {
                    action = Intent.ACTION_SEND_MULTIPLE
                    type = "*/*"
                    if (!mimeTypes.isNullOrEmpty()) {
                        type =
                            if (mimeTypes.size == 1) mimeTypes.first()
                            else {
                                var commonPrefix = mimeTypes.first()
                                var i = 1
                                while (i < mimeTypes.size) {
                                    if (commonPrefix != mimeTypes[i]) {
                                        if (firstPathSegment(commonPrefix) != firstPathSegment(mimeTypes[i])) {
                                            commonPrefix = "*/*"
                                            break
                                        }
                                        commonPrefix = firstPathSegment(mimeTypes[i]) + "/*"
                                    }
                                    i++
                                }
                                commonPrefix
                            }
                    }
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)
                }

                if (!text.isNullOrBlank()) {
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                if (!subject.isNullOrBlank()) {
                    putExtra(Intent.EXTRA_SUBJECT, subject)
                }
                if (!title.isNullOrBlank()) {
                    putExtra(Intent.EXTRA_TITLE, title)
                }
                // The read flag on the intent lets the receiving app open the content URIs.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }

        // The chooser's IntentSender fires a broadcast to SharePlusPendingIntent when a target is
        // picked. With request code 0 and FLAG_UPDATE_CURRENT every share reuses one
        // PendingIntent, and the lazily computed flags from fifth are ORed in.
        val chooserIntent = Intent.createChooser(
            intent,
            title,
            PendingIntent.getBroadcast(
                appContext,
                0,
                Intent(appContext, SharePlusPendingIntent::class.java),
                ((fifth as LazyValue).value as Number).toInt() or
                        PendingIntent.FLAG_UPDATE_CURRENT
            ).intentSender
        )

        // Every activity that can handle the chooser intent is also granted read and write access
        // to each file URI explicitly.
        if (fileUris != null) {
            val resInfoList = (second as Activity? ?: appContext).packageManager.queryIntentActivities(
                chooserIntent,
                PackageManager.MATCH_DEFAULT_ONLY
            )
            for (resolveInfo in resInfoList) {
                val packageName = resolveInfo.activityInfo.packageName
                for (uri in fileUris) {
                    (second as Activity? ?: appContext).grantUriPermission(packageName,
                        uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
        }

        // With an Activity, the chooser result comes back through startActivityForResult. Without
        // one, the chooser starts in a new task and no result can return, so the pending callback
        // is answered with the unavailable marker. compareAndSet makes sure it is answered only
        // once.
        val activity = second as Activity?
        if (activity != null) {
            activity.startActivityForResult(chooserIntent, 22643)
        } else {
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val manager = third as ShareResultManager
            if (manager.isCalledBack.compareAndSet(false, true)) {
                val callback = manager.callback
                if (callback != null) {
                    callback.success("dev.fluttercommunity.plus/share/unavailable")
                    manager.callback = null
                }
            }
            appContext.startActivity(chooserIntent)
        }
    }

    /**
     * Compares canonical paths as string prefixes, so symbolic links and ".." parts are resolved
     * first. A path whose canonical form cannot be read counts as not contained.
     */
    private fun File.isContainedIn(dir: File): Boolean {
        return try {
            canonicalPath.startsWith(dir.canonicalPath)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Builds the registration request from the instance id in first, the app id in second, the
     * sender id in third, the scope in fourth and the token request in fifth. It blocks on
     * Tasks.await, so it must not run on the main thread. It returns a chain that sends the
     * bundle, turns the reply into a token and notifies the listener.
     */
    fun buildInstanceIdBundle(): Task<*> {
        val instanceId = first as FirebaseInstanceId
        val appId = second as String?
        val senderId = third as String?
        val scope = fourth as String?
        val request = fifth as InstanceRequest?

        val rpc = instanceId.rpc
        val bundle = Bundle()
        bundle.putString("scope", scope)
        bundle.putString("sender", senderId)
        // The sender id is sent twice, under both "sender" and "subtype".
        bundle.putString("subtype", senderId)
        bundle.putString("appid", appId)
        val app = rpc.first as AppHandle
        app.ensureActive()
        bundle.putString("gmp_app_id", app.options.applicationId)
        val metadata = rpc.second as AppMetadata
        // The services version code is looked up once and cached in the shared metadata under its
        // lock. Zero means not loaded yet; if the package is missing it stays 0, so the lookup
        // repeats on the next call.
        val gmsVersion = synchronized(metadata) {
            if (metadata.gmsVersionCode == 0) {
                val info = metadata.getPackageInfo("com.google.android.gms")
                if (info != null) {
                    metadata.gmsVersionCode = info.versionCode
                }
            }
            metadata.gmsVersionCode
        }
        bundle.putString("gmsv", gmsVersion.toString())
        bundle.putString("osv", Build.VERSION.SDK_INT.toString())
        bundle.putString("app_ver", (rpc.second as AppMetadata).appVersionCode())
        val versionMetadata = rpc.second as AppMetadata
        // The version name is loaded lazily under the same kind of lock, and only while it is
        // still null.
        val versionName = synchronized(versionMetadata) {
            if (versionMetadata.appVersionName == null) {
                versionMetadata.loadVersionInfo()
            }
            versionMetadata.appVersionName
        }
        bundle.putString("app_ver_name", versionName)
        val namedApp = rpc.first as AppHandle
        namedApp.ensureActive()
        // The app name is hashed with SHA-1 and Base64-encoded URL-safe, without padding or line
        // breaks. If SHA-1 is unavailable, the literal [HASH-ERROR] is sent instead.
        var nameHash = "[HASH-ERROR]"
        try {
            nameHash = Base64.encodeToString(
                MessageDigest.getInstance("SHA-1")
                    .digest(namedApp.name.toByteArray()),
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            )
        } catch (e: NoSuchAlgorithmException) {
        }
        bundle.putString("firebase-app-name-hash", nameHash)
        try {
            // Waits for the installations auth token. A failed, interrupted or empty token is only
            // logged and its header is left out, so the request still goes ahead.
            val token = Tasks.await((rpc.sixth as InstallationsClient).fetchToken()).token
            if (!TextUtils.isEmpty(token)) {
                bundle.putString("Goog-Firebase-Installations-Auth", token)
            } else {
                Log.w("FirebaseInstanceId", "FIS auth token is empty")
            }
        } catch (e: ExecutionException) {
            Log.e("FirebaseInstanceId", "Failed to get FIS auth token", e)
        } catch (e: InterruptedException) {
            Log.e("FirebaseInstanceId", "Failed to get FIS auth token", e)
        }

        bundle.putString("cliv", "fiid-21.1.0")

        val heartbeatInfo = (rpc.fifth as ComponentProvider).get() as HeartbeatInfo?
        val userAgent = (rpc.fourth as ComponentProvider).get() as UserAgentSource?

        if (heartbeatInfo != null && userAgent != null) {
            val code = (heartbeatInfo as HeartbeatController).heartbeatCode()
            if (code != 1) {
                bundle.putString("Firebase-Client-Log-Type", LogTypes.code(code).toString())
                bundle.putString("Firebase-Client", userAgent.userAgent())
            }
        }

        // The chain sends the bundle, maps the reply with ResponseContinuation on the immediate
        // executor, runs TokenSuccessTask on the instance's executor, and passes the fifth slot's
        // request to TokenListener on success.
        return (rpc.third as MessengerRpc).send(bundle)
            .continueWith(TaskExecutors.immediate, ResponseContinuation(rpc, 5))
            .onSuccessTask(instanceId.executor, TokenSuccessTask(instanceId, senderId, scope, appId))
            .addOnSuccessListener(TaskExecutors.listener, TokenListener(instanceId, request))
    }

    /**
     * Saves the current target pair from third and fourth by enum name. The type 17 constructor
     * reads these names back with valueOf.
     */
    fun saveAlgorithms(editor: SharedPreferences.Editor) {
        editor.putString("FlutterSecureSAlgorithmKey", (third as KeyAlgorithm).name)
        editor.putString("FlutterSecureSAlgorithmStorage", (fourth as StorageAlgorithm).name)
    }

    /**
     * Adds identity, locale, version, heartbeat and App Check headers to a request for a type 6
     * instance. The heartbeat and App Check values are awaited with Tasks.await, so this blocks
     * and must not run on the main thread.
     */
    fun addRequestHeaders(connection: HttpURLConnection) {
        val firebaseApp = fourth as AppHandle
        val version = Suffixes.append(third as String?, "/FirebaseCore-Android")
        // The package identity is built on the first call and cached in second. If the package is
        // missing, or the certificate lookup returns null, certHash stays null and a warning is
        // logged.
        if (second == null) {
            val context = first as Context
            val packageName = context.packageName
            val identity = PackageIdentity()
            Require.notEmpty(packageName)
            identity.packageName = packageName
            run {
                val certBytes = try {
                    Signatures.certificateBytes(context, packageName)
                } catch (e: PackageManager.NameNotFoundException) {
                    Strings.logWarning("no pkg: ", packageName, "FBA-PackageInfo")
                    identity.certHash = null
                    return@run
                }
                if (certBytes == null) {
                    Strings.logWarning("single cert required: ", packageName, "FBA-PackageInfo")
                    identity.certHash = null
                } else {
                    identity.certHash = Signatures.sha1Hex(certBytes)
                }
            }
            second = identity
        }
        connection.setRequestProperty("X-Android-Package", (second as PackageIdentity).packageName)
        connection.setRequestProperty("X-Android-Cert", (second as PackageIdentity).certHash)
        connection.setRequestProperty("Accept-Language", LocaleHeaders.acceptLanguage())
        connection.setRequestProperty("X-Client-Version", version)
        // The locale in fifth is sent once. The slot is cleared at the end of this method, so
        // later calls send a null locale until it is set again.
        connection.setRequestProperty("X-Firebase-Locale", fifth as String?)
        firebaseApp.ensureActive()
        connection.setRequestProperty(
            "X-Firebase-GMPID",
            firebaseApp.options.applicationId
        )
        // Heartbeat failures or interruptions are logged and leave the X-Firebase-Client header
        // null rather than failing the request.
        val headerSources = firebaseApp.component(RequestHeaderSources::class.java) as RequestHeaderSources?
        var heartbeat: String? = null
        if (headerSources != null) {
            val source = headerSources.heartbeatProvider.get() as HeartbeatSource?
            if (source != null) {
                try {
                    heartbeat = Tasks.await((source as HeartbeatController).headerTask())
                } catch (e: ExecutionException) {
                    Log.w("LocalRequestInterceptor", "Unable to get heartbeats: " + e.message)
                    heartbeat = null
                } catch (e: InterruptedException) {
                    Log.w("LocalRequestInterceptor", "Unable to get heartbeats: " + e.message)
                    heartbeat = null
                }
            }
        }
        connection.setRequestProperty("X-Firebase-Client", heartbeat)
        val tokenSources = firebaseApp.component(RequestHeaderSources::class.java) as RequestHeaderSources?
        var appCheckToken: String? = null
        if (tokenSources != null) {
            val appCheck = tokenSources.appCheckProvider.get() as AppCheckSource?
            if (appCheck != null) {
                try {
                    // A token result that carries an error is still used, since the log says its
                    // token is a placeholder. The header is added only for a non-empty token.
                    val result = Tasks.await((appCheck as AppCheckClient).fetchToken(false))
                    val error = result.error
                    if (error != null) {
                        Log.w(
                            "LocalRequestInterceptor",
                            "Error getting App Check token; using placeholder token instead. Error: "
                                    + error.toString()
                        )
                    }
                    appCheckToken = result.token
                } catch (e: ExecutionException) {
                    Strings.logWarning("Unexpected error getting App Check token: ", e.message, "LocalRequestInterceptor")
                    appCheckToken = null
                } catch (e: InterruptedException) {
                    Strings.logWarning("Unexpected error getting App Check token: ", e.message, "LocalRequestInterceptor")
                    appCheckToken = null
                }
            }
        }
        if (!TextUtils.isEmpty(appCheckToken)) {
            connection.setRequestProperty(
                "X-Firebase-AppCheck",
                appCheckToken
            )
        }
        fifth = null
    }

    /**
     * Runs a ceiling binary search over the sorted times in second. A result equal to the array
     * size means no further event, which is reported as -1.
     */
    override fun nextEventIndex(timeUs: Long): Int {
        val times = second as LongArray
        val index = SearchUtil.binarySearchCeil(times, timeUs, false)
        return if (index < times.size) {
            index
        } else -1
    }

    /**
     * Checks all five slots and lists every missing one. The slots stand for surface, shared
     * surfaces, mirror mode, surface group id and dynamic range, so null first and fifth give
     * "Missing required properties: surface dynamicRange". Nothing is built unless all five are
     * set.
     */
    fun buildOutputConfig(): OutputSpec? {
        var missing = if (first == null) " surface" else ""

        if (second == null) {
            missing += " sharedSurfaces"
        }
        if (third == null) {
            missing += " mirrorMode"
        }
        if (fourth == null) {
            missing += " surfaceGroupId"
        }
        if (fifth == null) {
            missing += " dynamicRange"
        }
        return if (missing.isEmpty()) {
            OutputSpec(
                first as DeferredSurface,
                second as List<DeferredSurface?>,
                third as Int,
                fourth as Int,
                fifth as ColorRange
            )
        } else {
            Fail.illegalState("Missing required properties:" + missing)
            null
        }
    }

    /**
     * Only the bitrate range in first and the sample-rate range in fourth are required. The Int
     * values in second, third and fifth may stay null.
     */
    fun buildAudioSpec(): EncoderAudioSpec? {
        var missing = if (first == null) " bitrate" else ""
        if (fourth == null) {
            missing += " sampleRate"
        }
        return if (missing.isEmpty()) {
            EncoderAudioSpec(
                first as Range<Int>,
                second as Int?,
                third as Int?,
                fourth as Range<Int>,
                fifth as Int?
            )
        } else {
            Fail.illegalState("Missing required properties:" + missing)
            null
        }
    }

    /**
     * All five slots must hold Int values. A value of -1 marks a missing source or format, and a
     * value of 0 or below marks a missing rate or channel count. Source -1 with channel count 0
     * fails with " audioSource channelCount".
     */
    fun buildAudioSettings(): CaptureAudioSettings? {
        val audioSource = first as Int
        val captureSampleRate = second as Int
        val encodeSampleRate = third as Int
        val channelCount = fourth as Int
        val audioFormat = fifth as Int
        val settings = CaptureAudioSettings(audioSource, captureSampleRate, encodeSampleRate, channelCount, audioFormat)
        var missing = ""
        if (audioSource == -1) {
            missing = " audioSource"
        }
        if (captureSampleRate <= 0) {
            missing += " captureSampleRate"
        }
        if (encodeSampleRate <= 0) {
            missing += " encodeSampleRate"
        }
        if (channelCount <= 0) {
            missing += " channelCount"
        }
        if (audioFormat == -1) {
            missing += " audioFormat"
        }
        if (missing.isEmpty()) {
            return settings
        }
        Fail.illegalArgument("Required settings missing or non-positive:" + missing)
        return null
    }

    /**
     * Compares the saved key algorithm with the chosen one. Both are enum constants, so identity
     * matches equality.
     */
    fun hasKeyTypeChanged(): Boolean {
        return first !== third
    }

    /**
     * Releases the type 2 pipeline on the main thread. It closes the input surface, the postview
     * surface if any, and the secondary surface when there is more than one output format.
     */
    fun release() {
        Support.checkMainThread()
        val node = third as Slots
        Support.checkMainThread()
        val input = node.fifth as CaptureInput
        val reader = node.second as SafeCloseReader
        val secondaryReader = node.third as SafeCloseReader?
        val surface = input.surface!!
        surface.close()
        // The reader is closed only after the surface's termination future completes, so it stays
        // open while the surface may still be used. Each listener runs on the main thread.
        FutureChains.shielded(surface.terminationFuture).addListener(CloseAction(reader, 0), Checks.mainThreadExecutor())
        val postviewSurface = input.postviewSurface
        if (postviewSurface != null) {
            postviewSurface.close()
            FutureChains.shielded(postviewSurface.terminationFuture).addListener(CloseAction(null, 1), Checks.mainThreadExecutor())
        }
        if (input.outputFormats.size > 1) {
            val secondarySurface = input.secondarySurface
            if (secondarySurface != null) {
                secondarySurface.close()
                FutureChains.shielded(secondarySurface.terminationFuture).addListener(CloseAction(secondaryReader, 2), Checks.mainThreadExecutor())
            }
        }
        Objects.requireNonNull(fourth as ProcessingNode?)
    }

    /**
     * Links one output edge of the dual-camera node. It builds a TransformInfo for each camera
     * from that edge's resolution and the entry's per-camera crop, rotation and mirroring. A
     * camera is passed only when its input edge has a camera transform.
     */
    fun connectOutputEdge(
        primaryCamera: CameraSource,
        secondaryCamera: CameraSource,
        primaryEdge: SurfaceEdge,
        secondaryEdge: SurfaceEdge,
        entry: Map.Entry<*, *>
    ) {
        val output = entry.value as SurfaceEdge
        Support.debug("DualSurfaceProcessorNode", "     -> outputEdge = " + output)
        val primaryInfo = TransformInfo(
            primaryEdge.streamSpec.resolution,
            (entry.key as DualOutConfig).primary.cropRect,
            if (primaryEdge.hasCameraTransform) primaryCamera else null,
            (entry.key as DualOutConfig).primary.rotationDegrees,
            (entry.key as DualOutConfig).primary.mirroring
        )
        val secondaryInfo = TransformInfo(
            secondaryEdge.streamSpec.resolution,
            (entry.key as DualOutConfig).secondary.cropRect,
            if (secondaryEdge.hasCameraTransform) secondaryCamera else null,
            (entry.key as DualOutConfig).secondary.rotationDegrees,
            (entry.key as DualOutConfig).secondary.mirroring
        )
        val format = (entry.key as DualOutConfig).primary.format
        Support.checkMainThread()
        output.checkNotClosed()
        // An output may get only one consumer. The flag is set before the asynchronous linking
        // starts, so a second call fails even while the first one is still pending.
        Checks.checkState("Consumer can only be linked once.", !output.consumerLinked)
        output.consumerLinked = true
        val settableSurface = output.settableSurface
        FutureChains.addCallback(
            FutureChains.transformAsync(
                settableSurface.createSurfaceFuture(),
                SurfaceLinkTransform(output, settableSurface, format, primaryInfo, secondaryInfo),
                Checks.mainThreadExecutor()
            ),
            LinkCallback(0, this, output),
            Checks.mainThreadExecutor()
        )
    }

    /**
     * Type 13 builds a SessionReporter and type 14 RemoteSettings, each from one app module or
     * provider per slot. Any other type builds an EventScheduler from the five provider slots.
     */
    override fun get(): Any? {
        return when (type) {
            13 -> SessionReporter(
                (first as AppModule).app,
                (second as ValueProvider).get() as InstallationsApi,
                (third as ValueProvider).get() as SettingsCache,
                (fourth as ValueProvider).get() as SessionEventSink,
                (fifth as ValueProvider).get() as BackgroundContext
            )
            14 -> RemoteSettings(
                (first as ValueProvider).get() as SessionGenerator,
                (second as ValueProvider).get() as InstallationsApi,
                (third as ValueProvider).get() as AppEnvironment,
                (fourth as ValueProvider).get() as SettingsStore,
                (fifth as ValueProvider).get() as SettingsFetcher
            )
            else -> EventScheduler(
                (first as BoundProvider).get() as Executor,
                (second as BoundProvider).get() as BackendRegistry,
                (third as Deferred).get() as Deferred,
                (fourth as BoundProvider).get() as EventStore,
                (fifth as BoundProvider).get() as EventStore
            )
        }
    }

    /**
     * AES_GCM_NoPadding gives biometric storage when the key cipher is biometric, and AES storage
     * mode 1 otherwise. Any other algorithm needs a factory, or this throws; with one, it gives
     * AES storage mode 0. Fifth supplies the options in every case.
     */
    @Throws(Exception::class)
    fun createCipherStorage(context: Context, algorithm: KeyCipher, cipher: Cipher, storageAlgorithm: StorageAlgorithm): StorageCipher {
        val options = fifth as StorageOptions?
        return if (storageAlgorithm == StorageAlgorithm.AES_GCM_NoPadding) {
            if (algorithm is BiometricKeyCipher) {
                BiometricStorageCipher(context, cipher, options)
            } else {
                AesStorageCipher(context, algorithm, options, 1)
            }
        } else {
            if (storageAlgorithm.factory == null) {
                throw Exception("No implementation available for algorithm: " + storageAlgorithm.name)
            } else {
                AesStorageCipher(context, algorithm, options, 0)
            }
        }
    }

    /**
     * Exchanges an attestation payload for an App Check token on a type 29 instance. It refuses to
     * call while the backoff window set by an earlier failure in postJsonRequest is still open.
     */
    @Throws(IOException::class, JSONException::class, AppException::class)
    fun exchangeAppCheckToken(
        requestBody: ByteArray,
        tokenType: Int,
        backoff: RetryState
    ): ExchangeResponse? {
        if (backoff.nextAttemptAt > System.currentTimeMillis()) {
            throw AppException("Too many attempts.")
        }
        // Token types 2, 3 and 4 choose the debug, Play Integrity and reCAPTCHA Enterprise
        // exchange endpoints. Any other value fails as an illegal argument.
        val urlFormat = when (tokenType) {
            2 -> "$appCheckBaseUrl/v1/projects/%s/apps/%s:exchangeDebugToken?key=%s"
            3 -> "$appCheckBaseUrl/v1/projects/%s/apps/%s:exchangePlayIntegrityToken?key=%s"
            4 -> "$appCheckBaseUrl/v1/projects/%s/apps/%s:exchangeRecaptchaEnterpriseToken?key=%s"
            else -> {
                Fail.illegalArgument("Unknown token type.")
                return null
            }
        }
        // The URL is filled with the project id from fourth, the application id from third and the
        // API key from second.
        val url = URL(String.format(urlFormat, fourth as String?, third as String?, second as String?))
        val response = postJsonRequest(url, requestBody, backoff, true)
        val json = JSONObject(response)
        // Both token and ttl must be present and non-empty. A reply missing either one is rejected
        // as unexpected.
        val token = Texts.emptyToNull(json.optString("token"))
        val ttl = Texts.emptyToNull(json.optString("ttl"))
        if (token == null || ttl == null) {
            throw AppException("Unexpected server response.")
        }
        val tokenData = ExchangeResponse()
        tokenData.token = token
        tokenData.timeToLive = ttl
        return tokenData
    }

    /**
     * Reads the time of the event at this index from the sorted array in second. The index must be
     * below eventCount().
     */
    override fun eventTime(index: Int): Long {
        return (second as LongArray)[index]
    }

    /**
     * Type 15 falls back to the encrypted preferences and still completes the deferred result
     * successfully, so the caller carries on. Other types pass a wrapped error to the biometric
     * cipher's completion.
     */
    override fun onError(exc: Exception) {
        when (type) {
            15 -> {
                Log.e(
                    "FlutterSecureStorage",
                    "Cipher initialization failed during migration. Using EncryptedSharedPreferences.",
                    exc
                )
                (fifth as SecureStorage).preferences = first as EncryptedPreferences?
                (fourth as Deferred).onSuccess(null)
            }
            else -> {
                Log.e("FlutterSecureStorage", "Biometric authentication failed for migration", exc)
                (fourth as BiometricStorageCipher).onError(
                    Exception("Migration cancelled: Biometric authentication failed", exc)
                )
            }
        }
    }

    /**
     * Builds the target key cipher from third with the options in fifth.
     */
    @Throws(Exception::class)
    fun createCipher(context: Context): KeyCipher {
        return (third as KeyAlgorithm).factory.create(context, fifth as StorageOptions?)
    }

    /**
     * Type 3 applies a profile update. Attributes listed for deletion are cleared, and other
     * fields are overwritten only by non-null request values. The provider list is always replaced
     * by the reply's list.
     */
    override fun onResponse(response: Response) {
        when (type) {
            3 -> {
                val user = second as AccountUser
                val reply = response as UpdateReply
                val request = first as UpdateRequest
                Require.notEmpty("EMAIL")
                val deleteAttributes = request.deleteAttributes

                if (deleteAttributes.values.contains("EMAIL")) {
                    user.email = null
                } else {
                    val email = request.email
                    if (email != null) {
                        user.email = email
                    }
                }

                Require.notEmpty("DISPLAY_NAME")
                if (deleteAttributes.values.contains("DISPLAY_NAME")) {
                    user.displayName = null
                } else {
                    val displayName = request.displayName
                    if (displayName != null) {
                        user.displayName = displayName
                    }
                }

                Require.notEmpty("PHOTO_URL")
                if (deleteAttributes.values.contains("PHOTO_URL")) {
                    user.photoUrl = null
                } else {
                    val photoUrl = request.photoUrl
                    if (photoUrl != null) {
                        user.photoUrl = photoUrl
                    }
                }

                if (!TextUtils.isEmpty(request.password)) {
                    Require.notEmpty(Base64.encodeToString("redacted".toByteArray(), Base64.DEFAULT))
                }

                Require.notEmpty("delete_passkey")
                if (deleteAttributes.values.contains("delete_passkey")) {
                    val passkeys = Passkeys.EMPTY
                    Require.notNull(passkeys)
                    user.passkeys = passkeys
                }

                // A reply without a provider list leaves the user with an empty list, not the old
                // one.
                val providerIds = reply.providers?.values ?: ArrayList<Any?>()
                val providerAttributes = ListHolder()
                user.providers = providerAttributes
                providerAttributes.values.addAll(providerIds)

                val client = third as SignedInState
                var token = fourth as SecureToken
                Require.notNull(token)
                val idToken = reply.idToken
                val refreshToken = reply.refreshToken
                // The token is replaced only when the reply has both an id token and a refresh
                // token. The new token keeps the old token's type.
                if (!TextUtils.isEmpty(idToken) && !TextUtils.isEmpty(refreshToken)) {
                    token = SecureToken(
                        refreshToken,
                        idToken,
                        reply.expiresIn, token.tokenType
                    )
                }
                client.update(token, user)
            }
            4 -> {
                val callback = first as ResponseCallback
                val users = (response as LookupReply).users.values
                // Only the first user in the lookup result is used. An empty list goes to the
                // failure callback.
                if (!users.isEmpty()) {
                    val backend = fifth as AuthBackend
                    val client = second as SignedInState
                    val token = third as SecureToken
                    AuthBackend.updateAccount(
                        client,
                        callback,
                        users[0] as AccountUser,
                        token,
                        fourth as UpdateRequest,
                        backend
                    )
                } else {
                    callback.onFailure("No users")
                }
            }
            else -> {
                // Other types remove a provider. The slots hold the callback, the token, the
                // identifier to delete, the client and a callback whose backend is used. Only the
                // first looked-up user is updated, with a request that carries just the id token
                // and that identifier.
                val callback = first as BackendCallback
                val users = (response as LookupReply).users.values
                if (!users.isEmpty()) {
                    val user = users[0] as AccountUser
                    val request = UpdateRequest(0)
                    val idToken = (second as SecureToken).idToken
                    Require.notEmpty(idToken)
                    request.idToken = idToken
                    val email = third as String?
                    Require.notEmpty(email)
                    request.deleteProviders.values.add(email)
                    val backend = (fifth as BackendCallback).backend
                    AuthBackend.updateAccount(fourth as SignedInState, callback, user, second as SecureToken, request, backend)
                } else {
                    callback.onFailure("No users.")
                }
            }
        }
    }

    /**
     * Creates the signed-in state from the five qualified keys held in the slots, in slot order,
     * and the given container.
     */
    override fun create(container: DependencyContainer): Any {
        return FirebaseAuthRegistrar.createSignedInState(
            first as QualifiedKey,
            second as QualifiedKey,
            third as QualifiedKey,
            fourth as QualifiedKey,
            fifth as QualifiedKey,
            container
        )
    }

    /**
     * Builds storage for the target pair in third and fourth. The key cipher is made fresh with
     * the options in fifth.
     */
    @Throws(Exception::class)
    fun createCipherStorageWith(context: Context, cipher: Cipher): StorageCipher {
        return createCipherStorage(
            context,
            (third as KeyAlgorithm).factory.create(context, fifth as StorageOptions?),
            cipher,
            fourth as StorageAlgorithm
        )
    }

    /**
     * Type 15 moves data from the encrypted preferences into cipher storage. On success it
     * switches preferences and clears the migration flag; on failure it stays on the encrypted
     * preferences. Either way the deferred result completes successfully. Other types handle the
     * biometric migration after authentication.
     */
    override fun onSuccess(result: Any?) {
        when (type) {
            15 -> {
                val done = fourth as Deferred
                val prefs = second as SharedPreferences
                val encryptedPrefs = first as EncryptedPreferences?
                val storage = fifth as SecureStorage
                try {
                    storage.migrate(encryptedPrefs, prefs, storage.storageCipher)
                    storage.preferences = prefs
                    Log.i(
                        "FlutterSecureStorage",
                        "Migration completed successfully. Now using custom cipher storage."
                    )
                    SecureStorage.clearMigrationFlag(third as PreferencePair?)
                    done.onSuccess(null)
                } catch (e: Exception) {
                    Log.e(
                        "FlutterSecureStorage", "Migration failed. Falling back to EncryptedSharedPreferences.",
                        e
                    )
                    storage.preferences = encryptedPrefs
                    done.onSuccess(null)
                }
            }
            else -> {
                Ignored.consume(result)
                val done = fourth as BiometricStorageCipher
                val storage = fifth as SecureStorage
                try {
                    Log.d("FlutterSecureStorage", "Step 5/6: Initializing current biometric cipher...")
                    // Uses the authenticated cipher in first to build storage for the target pair.
                    // The type 17 config held by the storage makes it.
                    val cipherStorage = storage.config.createCipherStorageWith(storage.context, first as Cipher)
                    Log.d("FlutterSecureStorage", "Step 6/6: Encrypting all data with current biometric cipher...")
                    SecureStorage.encryptAll(
                        second as HashMap<*, *>, third as SharedPreferences, cipherStorage
                    )
                    // The storage cipher is switched only after every value has been re-encrypted,
                    // so a failure leaves the old cipher in place.
                    storage.storageCipher = cipherStorage
                    Log.i(
                        "FlutterSecureStorage",
                        "Non-biometric\u2192Biometric migration completed! Data now requires biometric authentication."
                    )
                    done.onSuccess(null)
                } catch (e: Exception) {
                    Log.e("FlutterSecureStorage", "Failed to complete migration after authentication", e)
                    done.onError(e)
                }
            }
        }
    }

    /**
     * Returns the hex SHA-1 of this app's signing certificate, or null when the package lookup
     * fails or no certificate bytes are returned.
     */
    fun getSigningCertHash(): String? {
        val context = first as Context
        try {
            val fingerprint = Signatures.certificateBytes(context, context.packageName)
            if (fingerprint == null) {
                Log.e(
                    "a3.b",
                    "Could not get fingerprint hash for package: " + context.packageName
                )
                return null
            }
            return Signatures.sha1Hex(fingerprint)
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("a3.b", "No such package: " + context.packageName, e)
            return null
        }
    }

    /**
     * Builds the saved key cipher from first, so data written under the old algorithm can still be
     * read.
     */
    @Throws(Exception::class)
    fun createSavedCipher(context: Context): KeyCipher {
        return (first as KeyAlgorithm).factory.create(context, fifth as StorageOptions?)
    }

    /**
     * Builds storage for the saved pair in first and second, which the migration uses to read
     * existing data.
     */
    @Throws(Exception::class)
    fun createSavedCipherStorage(context: Context, cipher: Cipher): StorageCipher {
        return createCipherStorage(
            context,
            (first as KeyAlgorithm).factory.create(context, fifth as StorageOptions?),
            cipher,
            second as StorageAlgorithm
        )
    }

    // Keeps requesting pages until the storage listing has no page token left.
    @Suppress("UNCHECKED_CAST")
    override fun then(task: Task<Any?>): Task<Any?> {
        val completion = fourth as TaskCompletionSource<Any?>
        val prefixes = second as ArrayList<Any?>
        val items = first as ArrayList<Any?>
        // Items and prefixes build up in the same two lists across pages, so the final result
        // holds every page in order.
        if (task.isSuccessful) {
            val result = task.result as ListResult
            items.addAll(result.items)
            prefixes.addAll(result.prefixes)
            val pageToken = result.pageToken
            // While a page token remains, the next page is requested and this same instance is
            // attached again on the executor in third.
            if (pageToken != null) {
                ((fifth as StorageReference).listPage(null, pageToken) as Task<Any?>)
                    .continueWithTask(third as Executor, this)
            } else {
                completion.setResult(ListResult(items, prefixes, null))
            }
        } else {
            completion.setException(task.exception!!)
        }
        // The returned task is already complete and carries no result. The merged listing, or the
        // first failure, arrives only through the completion source in fourth.
        return Tasks.forResult<Any?>(null)
    }

    /**
     * Type 23 prints the five slots as snapshot version, target changes, target mismatches,
     * document updates and resolved limbo documents. Other types use the default text.
     */
    override fun toString(): String {
        return when (type) {
            23 -> "RemoteEvent{snapshotVersion=" + (first as Version?) + ", targetChanges=" + (second as Map<*, *>?) +
                    ", targetMismatches=" + (third as Map<*, *>?) + ", documentUpdates=" + (fourth as Map<*, *>?) +
                    ", resolvedLimboDocuments=" + (fifth as Set<*>?) + "}"
            else -> super.toString()
        }
    }

    /**
     * Builds the cues active at timeUs. Image cues come first, then one text cue per region, in
     * the TreeMap's key order.
     */
    @Suppress("UNCHECKED_CAST")
    override fun cuesAt(timeUs: Long): List<Any?> {
        val root = first as TtmlElement
        val styles = third as Map<Any?, Any?>
        val regions = fourth as HashMap<Any?, Any?>
        val images = fifth as HashMap<Any?, Any?>
        val imageRegions = ArrayList<Any?>()
        root.collectImages(timeUs, root.regionId, imageRegions)
        val regionTexts = TreeMap<Any?, Any?>()
        root.collectText(timeUs, false, root.regionId, regionTexts)
        root.applyStyles(timeUs, styles, regions, root.regionId, regionTexts)
        val cues = ArrayList<Any?>()
        // Each pair holds a region id and an image id. Images with no base64 data are skipped, and
        // the rest are decoded to bitmaps placed by their region's line, position, width and
        // height.
        for (item in imageRegions) {
            val pair = item as Pair<*, *>
            val encoded = images[pair.second] as String? ?: continue
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val area = regions[pair.first] as TtmlArea
            cues.add(
                CueData(
                    null, null, null, bitmap, area.line, 0, area.lineAnchor, area.position, 0, Int.MIN_VALUE,
                    -Float.MAX_VALUE, area.width, area.height, false, Color.BLACK, area.verticalType, 0.0f, 0
                )
            )
        }
        for (entry in regionTexts.entries) {
            val area = regions[entry.key] as TtmlArea
            val builder = entry.value as CueBuilder
            val text = builder.text as SpannableStringBuilder
            // Text covered by anchor spans is removed before the whitespace is cleaned up.
            for (span in text.getSpans(0, text.length, AnchorSpan::class.java)) {
                text.replace(text.getSpanStart(span), text.getSpanEnd(span), "")
            }
            // Collapse runs of spaces into one.
            var i = 0
            while (i < text.length) {
                if (text[i] == ' ') {
                    var j = i + 1
                    while (j < text.length && text[j] == ' ') {
                        j++
                    }
                    val extra = j - (i + 1)
                    if (extra > 0) {
                        text.delete(i, extra + i)
                    }
                }
                i++
            }
            if (text.length > 0 && text[0] == ' ') {
                text.delete(0, 1)
            }
            i = 0
            while (i < text.length - 1) {
                if (text[i] == '\n') {
                    val next = i + 1
                    if (text[next] == ' ') {
                        text.delete(next, i + 2)
                    }
                }
                i++
            }
            if (text.length > 0 && text[text.length - 1] == ' ') {
                text.delete(text.length - 1, text.length)
            }
            i = 0
            while (i < text.length - 1) {
                if (text[i] == ' ') {
                    val next = i + 1
                    if (text[next] == '\n') {
                        text.delete(i, next)
                    }
                }
                i++
            }
            // A final trailing newline is dropped, so "a b\nc\n" becomes "a b\nc".
            if (text.length > 0 && text[text.length - 1] == '\n') {
                text.delete(text.length - 1, text.length)
            }
            // The region sets the cue's layout: line, anchor, position, width used as size, text
            // size and vertical type.
            builder.line = area.line
            builder.lineType = area.lineType
            builder.lineAnchor = area.lineAnchor
            builder.position = area.position
            builder.size = area.width
            builder.textSize = area.textSize
            builder.textSizeType = area.textSizeType
            builder.verticalType = area.verticalType
            cues.add(builder.build())
        }
        return cues
    }

    /**
     * Number of distinct event times found when the document was built.
     */
    override fun eventCount(): Int {
        return (second as LongArray).size
    }

    /**
     * POSTs a JSON body with heartbeat, package and certificate headers. It returns the body of a
     * 2xx response, and for any other status it records a failure in the backoff and throws. The
     * connection is always disconnected.
     */
    @Throws(IOException::class, JSONException::class, AppException::class)
    fun postJsonRequest(url: URL, requestBody: ByteArray, backoff: RetryState, resetBackoff: Boolean): String {
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(requestBody.size)
            connection.setRequestProperty("Content-Type", "application/json")
            val heartbeats = (fifth as ComponentProvider).get() as HeartbeatSource?
            var heartbeatHeader: String? = null
            if (heartbeats != null) {
                try {
                    heartbeatHeader = Tasks.await((heartbeats as HeartbeatController).headerTask())
                } catch (e: Exception) {
                    Log.w("a3.b", "Unable to get heartbeats!")
                }
            }
            if (heartbeatHeader != null) {
                connection.setRequestProperty("X-Firebase-Client", heartbeatHeader)
            }
            connection.setRequestProperty("X-Android-Package", (first as Context).packageName)
            connection.setRequestProperty("X-Android-Cert", getSigningCertHash())
            BufferedOutputStream(connection.outputStream, requestBody.size).use { stream ->
                stream.write(requestBody, 0, requestBody.size)
            }
            val responseCode = connection.responseCode
            // Error statuses are read from the error stream, so their JSON body can be parsed
            // below.
            val stream = if (responseCode >= 200 && responseCode < 300) connection.inputStream
            else connection.errorStream
            val builder = StringBuilder()
            BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { reader ->
                while (true) {
                    val line = reader.readLine() ?: break
                    builder.append(line)
                }
            }
            val response = builder.toString()
            if (responseCode < 200 || responseCode >= 300) {
                backoff.clock
                backoff.attempts += 1L
                // Statuses other than 400 and 404 wait 2^(attempts × jitter) seconds, with jitter
                // in [1, 1.5), capped at 14,400,000 ms. Three attempts with jitter 1.2 give 2^3.6
                // ≈ 12.1 s. The cap applies once the exponent passes about 13.8. Statuses 400 and
                // 404 block for 86,400,000 ms.
                if (responseCode != HttpURLConnection.HTTP_BAD_REQUEST && responseCode != HttpURLConnection.HTTP_NOT_FOUND) {
                    // Exponential backoff with jitter, capped at four hours.
                    val jitter = Math.random() * 0.5 + 1.0
                    val delay = (Math.pow(2.0, backoff.attempts * jitter) * 1000.0).toLong()
                    backoff.nextAttemptAt = Math.min(delay, 14400000L) + System.currentTimeMillis()
                } else {
                    backoff.nextAttemptAt = System.currentTimeMillis() + 86400000L
                }
                // The "error" member is read as text and parsed again as JSON, and its code and
                // message go into the thrown exception.
                val errorJson = JSONObject(response).optString("error")
                val error = JSONObject(errorJson)
                val code = error.optInt("code")
                val message = error.optString("message")
                throw AppException("Error returned from API. code: " + code + " body: " + message)
            }
            // A success clears the attempt count and the retry time when resetBackoff is set.
            // Exchange calls always set it.
            if (resetBackoff) {
                backoff.attempts = 0L
                backoff.nextAttemptAt = -1L
            }
            return response
        } finally {
            connection.disconnect()
        }
    }

    /**
     * True when either the key or the storage algorithm differs between the saved pair and the
     * target pair.
     */
    fun hasAlgorithmChanged(): Boolean {
        return first !== third || second !== fourth
    }

    /**
     * Sends an event for a schedule instance: the context in first, the transport name in second,
     * the encoding in third, the transformer in fourth and the runtime in fifth. The payload is
     * transformed to bytes and stamped with both clocks, and the store task runs on the
     * scheduler's executor. A missing transformer fails.
     */
    fun schedule(event: Event, callback: ScheduleCallback) {
        val eventRuntime = fifth as EventRuntime
        val context = first as EventContext
        val transportName = second as String?
        val transformer = fourth as Transformer?
        if (transformer != null) {
            val encoding = third as Encoding?
            val scheduler = eventRuntime.scheduler
            val prioritized = context.withPriority(event.priority)
            val builder = EventBuilder()
            builder.metadata = HashMap<Any?, Any?>()
            builder.eventMillis = eventRuntime.eventClock.now()
            builder.uptimeMillis = eventRuntime.uptimeClock.now()
            builder.transportName = transportName
            builder.payload = Payload(encoding, transformer.transform(event.payload) as ByteArray)
            builder.code = null
            val pending = builder.build()
            scheduler.executor.execute(StoreEventTask(scheduler, prioritized, callback, pending, 5))
            return
        }
        Unsupported.nullPointer("Null transformer")
    }

    /**
     * Stores the value in first, then pushes it to any live-state holder in third and flow-state
     * holder in fourth for the same key. A null value reaches the holders as Markers.NULL.
     */
    @Suppress("UNCHECKED_CAST")
    fun put(value: Any?, key: String) {
        (first as LinkedHashMap<Any?, Any?>)[key] = value
        val liveState = (third as LinkedHashMap<Any?, Any?>)[key] as StateHolder?
        liveState?.updateState(null, value ?: Markers.NULL)
        val flowState = (fourth as LinkedHashMap<Any?, Any?>)[key] as StateHolder?
        flowState?.updateState(null, value ?: Markers.NULL)
    }

    /**
     * Type 3 reports failure through the callback in fifth and type 4 through the one in first.
     * Other types fail the signed-in client in fourth with a status parsed from the message.
     */
    override fun onFailure(message: String) {
        when (type) {
            3 -> (fifth as ResponseCallback).onFailure(message)
            4 -> (first as ResponseCallback).onFailure(message)
            else -> {
                (fourth as SignedInState).fail(StatusParser.parse(message))
            }
        }
    }
}
