/*
 * Shows a full-screen back-camera preview, decodes QR codes with ML Kit on one single-thread
 * executor, and checks each decoded string with OTPUriParser.validate. A valid string triggers a
 * success vibration and a green flash, then navigation after a short delay. An invalid string
 * triggers a reject vibration, a red frame and a hint that clears itself after a few seconds. Zoom
 * goes through one shared zoomTarget, which is written by three paths: auto zoom-in when a cheap
 * finder-pattern check sees a QR code that ML Kit could not decode, pinch gestures, and an idle
 * snap-back to 1.0. An Animatable animates toward zoomTarget and pushes each value to the camera.
 * ScannerScreen owns the scan state and hands it to CameraPreview as values plus setter callbacks.
 */
package com.td.authenticator.ui.screens.scanner

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.EaseInOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.td.authenticator.domain.totp.OTPUriParser
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val TAG = "ScannerScreen"

/**
 * How long an invalid-code hint stays visible. A different invalid code restarts this timer, while
 * repeats of the same code do not.
 */
private const val INVALID_QR_HINT_DURATION_MS = 3000L

/**
 * After any pinch step, auto zoom-in stays disabled until now plus this many milliseconds, so the
 * camera does not override the user's chosen zoom.
 */
private const val MANUAL_ZOOM_HOLD_MS = 8000L

/**
 * Gap between the success vibration and flash and the call to onQRScanned, so the feedback is
 * visible before the screen leaves. A pending navigation is dropped if the screen is disposed
 * first.
 */
private const val SUCCESS_NAVIGATE_DELAY_MS = 300L

/**
 * Shared by ScanOverlay and the hint text, so the frame and the message use the same colour.
 */
private val ScanSuccessColor = Color(0xFF4CAF50)

private val ScanErrorColor = Color(0xFFFF5252)

/**
 * 成功触感：单次短震（100ms），确认识别到合法的 TOTP 二维码。
 */
private fun Vibrator.vibrateSuccess() {
    // DEFAULT_AMPLITUDE leaves the vibration strength to the device.
    vibrate(VibrationEffect.createOneShot(100L, VibrationEffect.DEFAULT_AMPLITUDE))
}

/**
 * 拒绝触感：双击脉冲（震 50ms → 停 60ms → 震 50ms）。
 * 用于识别到二维码但内容未通过 OTPUriParser 校验的情况。
 */
private fun Vibrator.vibrateReject() {
    // In an Android waveform the timings alternate off and on, starting with off, so the leading 0
    // makes the first pulse start at once.
    val pattern = longArrayOf(0L, 50L, 60L, 50L)
    // A repeat index of -1 plays the waveform once instead of looping it.
    vibrate(VibrationEffect.createWaveform(pattern, -1))
}

/**
 * 扫码界面
 *
 * @param onQRScanned 扫码成功后的回调（只在识别到的内容通过 OTPUriParser 校验时触发）
 * @param onManualInput 点击底部「手动输入验证码」按钮时的回调
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScannerScreen(
    onNavigateBack: () -> Unit,
    onManualInput: () -> Unit = {},
    onQRScanned: (String) -> Unit,
    viewModel: ScannerViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val view = LocalView.current
    // If the view's context is not an Activity, window is null and every status-bar step below is
    // skipped.
    val activity = view.context as? Activity
    val window = activity?.window

    // 进入扫码屏时记录一次当前的状态栏图标明暗设置，离开时恢复。
    val originalLightStatusBars = remember {
        window?.let {
            // This is read inside remember, so it captures the value from before the SideEffect
            // below overrides it, and it is read only once per composition of this screen.
            WindowCompat.getInsetsController(it, view).isAppearanceLightStatusBars
        } ?: false
    }
    // SideEffect: 每次重组把状态栏图标强制设为浅色（仅本屏期间生效）。
    SideEffect {
        if (window != null) {
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = false
        }
    }
    // onDispose: 扫描屏离开 composition 时恢复进入前的原值。
    DisposableEffect(Unit) {
        onDispose {
            if (window != null) {
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars =
                    originalLightStatusBars
            }
        }
    }
    
    // 权限状态
    var hasCameraPermission by remember {
        // The permission is checked once at first composition. After that it changes only through
        // the launcher result, so a grant made outside the app while this screen is shown is not
        // picked up.
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // The launcher is not fired on entry. It runs only when the user taps the permission button.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasCameraPermission = granted }
    
    // 错误状态
    var cameraError by remember { mutableStateOf<String?>(null) }

    // 成功扫码后的状态：用于展示视觉反馈。
    var scanSuccess by remember { mutableStateOf(false) }

    // 是否检测到微小二维码
    var isSmallQRDetected by remember { mutableStateOf(false) }
    // 当前缩放倍率
    var zoomRatio by remember { mutableStateOf(1f) }
    // 最大缩放倍率
    var maxZoomRatio by remember { mutableStateOf(10f) }
    // 上次检测到二维码的时间
    var lastQRDetectedTime by remember { mutableStateOf(System.currentTimeMillis()) }
    // 上次缩放变化时间（防抖用）
    var lastZoomChangeTime by remember { mutableStateOf(System.currentTimeMillis()) }
    // 单线程 executor，离开本屏时关闭
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }

    // 用于无效二维码提示计时的协程作用域
    val scope = rememberCoroutineScope()

    // 本次扫码识别到但被校验器拒绝的内容/原因。非空时扫码框显示红色、
    // 提示区显示错误原因。扫到的是有效码则会延迟后导航走。
    var invalidQrValue by remember { mutableStateOf<String?>(null) }
    // This is the decoded text of the last rejected code. Together with invalidQrReason it
    // suppresses repeated vibrations while the same bad code stays in view.
    var invalidQrReason by remember { mutableStateOf<String?>(null) }
    // This holds the timer that clears the invalid hint. It is kept so a newer rejection can
    // cancel an older timer before that timer wipes the newer hint.
    var invalidQrHintJob by remember { mutableStateOf<Job?>(null) }

    // 主线程 Handler（用于 postDelayed 在主线程执行导航）
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // 震动器：按系统版本选 API（>=31 用 VibratorManager.defaultVibrator，
    // <31 用 Context.VIBRATOR_SERVICE）。只创建一次复用。
    val vibrator = remember {
        // The vibrator service is looked up once and reused for every detection callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager)
                .defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    // onDispose 清理（executor + handler 回调 + 提示 job）
    DisposableEffect(Unit) {
        onDispose {
            // This stops the executor from taking new analysis tasks once the screen leaves.
            cameraExecutor.shutdown()
            // This removes a navigation posted by a valid scan that has not fired yet, so
            // onQRScanned is not called after the screen is gone.
            mainHandler.removeCallbacksAndMessages(null)
            // This stops a pending hint-clear coroutine from writing state after dispose.
            invalidQrHintJob?.cancel()
        }
    }

    // 统一的识别结果回调：
    // 1) 通过 OTPUriParser.validate 校验，只有合法内容才导航;
    // 2) 识别到但不合法：拒绝震动 + 扫码框变红 + 提示区显示原因；
    //    同一内容在提示期间不重复震动;
    // 3) 合法的：成功震动 + 停止接收结果 + 延迟 SUCCESS_NAVIGATE_DELAY_MS 再导航。
    val onBarcodeDetected: (String, Float) -> Unit = remember(vibrator, mainHandler, scope, onQRScanned) {
        { rawValue, _ ->
            // scanSuccess 为 true 时不再接受新结果，避免重复触发导航/震动。
            if (!scanSuccess) {
                // A null result means the text is valid. Any other result is a message that is
                // shown to the user as the rejection reason.
                val validationError = OTPUriParser.validate(rawValue)
                if (validationError == null) {
                    // This is set before navigation is posted, so later frames still arriving from
                    // the analysis thread hit the !scanSuccess guard and are ignored.
                    scanSuccess = true
                    invalidQrReason = null
                    invalidQrValue = null
                    vibrator.vibrateSuccess()
                    // Detection runs on the analysis executor thread, and posting through the
                    // main-looper Handler makes onQRScanned run on the main thread.
                    mainHandler.postDelayed(
                        { onQRScanned(rawValue) },
                        SUCCESS_NAVIGATE_DELAY_MS
                    )
                } else if (invalidQrReason == null || invalidQrValue != rawValue) {
                    // 同一个二维码连续识别时不要重复震；内容变了才提示新的原因。
                    invalidQrValue = rawValue
                    // Example: a bad code is seen in ten frames in a row. The first frame sets the
                    // value and reason and vibrates, and the next nine fail the check above. A
                    // different bad code replaces both values and vibrates again. After the timer
                    // clears them, the same code still in view is reported again.
                    invalidQrReason = validationError
                    Log.w(TAG, "Rejected invalid QR content: $validationError")
                    vibrator.vibrateReject()
                    // The previous timer is cancelled so it cannot clear this new reason early.
                    // Each rejection then gets the full INVALID_QR_HINT_DURATION_MS.
                    invalidQrHintJob?.cancel()
                    invalidQrHintJob = scope.launch {
                        delay(INVALID_QR_HINT_DURATION_MS)
                        invalidQrReason = null
                        invalidQrValue = null
                    }
                }
            }
        }
    }

    // BoxWithConstraints exposes maxWidth and maxHeight, which the hint column uses to place
    // itself below the scan box.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // 相机预览：仅在有权限且相机无错误时渲染
        if (hasCameraPermission && cameraError == null) {
            // CameraPreview leaves composition as soon as cameraError is set. The analyzer then
            // stops receiving callbacks, and the error panel replaces the preview. The ratio check
            // treats an area fraction from 0.001 to 0.05 as small: a 100×100 box in a 1280×720
            // frame gives 10000 / 921600 ≈ 0.011, which counts as small. A missing bounding box
            // gives 0, which does not.
            CameraPreview(
                onBarcodeDetected = { rawValue, ratio ->
                    isSmallQRDetected = ratio in 0.001f..0.05f
                    onBarcodeDetected(rawValue, ratio)
                },
                zoomRatio = zoomRatio,
                maxZoomRatio = maxZoomRatio,
                onZoomRatioChanged = { zoomRatio = it },
                onMaxZoomRatioChanged = { maxZoomRatio = it },
                onQRDetectedTimeUpdated = { lastQRDetectedTime = it },
                lastQRDetectedTime = lastQRDetectedTime,
                lastZoomChangeTime = lastZoomChangeTime,
                onZoomChangeTimeUpdated = { lastZoomChangeTime = it },
                isSmallQRDetected = isSmallQRDetected,
                analysisExecutor = cameraExecutor,
                onError = { cameraError = it }
            )

            // 扫码区域遮罩：识别到合法码变绿，识别到非法码（invalidQrReason 非空）显示红色。
            ScanOverlay(
                isScanSuccess = scanSuccess,
                isScanError = invalidQrReason != null
            )
        }

        // 顶栏
        TopAppBar(
            title = { Text("扫描二维码") },
            navigationIcon = {
                IconButton(onClick = onNavigateBack) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        tint = Color.White
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.Black.copy(alpha = 0.5f),
                navigationIconContentColor = Color.White,
                titleContentColor = Color.White
            ),
            modifier = Modifier.align(Alignment.TopCenter)
        )

        // The camera-error branch is tested first, so an initialization failure wins over the
        // permission prompt.
        if (cameraError != null) {
            // 相机不可用：显示错误,不重试
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    "相机不可用",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge
                )
                // cameraError is a delegated var and cannot be smart-cast, so the fallback only
                // satisfies the String type.
                Text(
                    cameraError ?: "",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(16.dp))
                Button(onClick = onNavigateBack) { Text("返回") }
            }
        } else if (!hasCameraPermission) {
            // 权限未授予：显示提示,由用户点击再请求
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    "需要相机权限才能扫码",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(Modifier.height(16.dp))
                // This asks for CAMERA through the activity-result API. The result comes back
                // through the launcher callback that sets hasCameraPermission.
                Button(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }) {
                    Text("允许相机权限")
                }
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = onNavigateBack) { Text("返回") }
            }
        } else {
            // 提示文字：放在扫描框下方,由 scanSuccess / invalidQrReason 驱动。
            // 扫描区位置：与 ScanOverlay 保持一致（maxHeight * 0.382f 为中心）。
            val scanBoxSize = (maxWidth * 0.7f)
            // These values repeat ScanOverlay's Canvas geometry in dp: a box 70% of the width,
            // centred at 38.2% of the height. Both must change together. Example: at 360×800 dp
            // the box is 252 dp, its centre is at 305.6 dp, its bottom is at 431.6 dp, and the
            // hint starts at 455.6 dp.
            val scanBoxCenterY = maxHeight * 0.382f
            val scanBoxBottom = scanBoxCenterY + scanBoxSize / 2
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = scanBoxBottom + 24.dp)
                    .padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The reason is copied to a local val so the delegated state can be smart-cast to
                // a non-null String for Text.
                val reason = invalidQrReason
                if (reason != null) {
                    Icon(
                        Icons.Filled.ErrorOutline,
                        contentDescription = null,
                        tint = ScanErrorColor,
                        modifier = Modifier.size(48.dp)
                    )
                    Text(
                        "无效的二维码",
                        color = ScanErrorColor,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        text = reason,
                        color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                } else {
                    Icon(
                        Icons.Filled.QrCodeScanner,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(48.dp)
                    )
                    // After success this text turns green. It stays until navigation, because
                    // scanSuccess is never reset on this screen.
                    Text(
                        text = if (scanSuccess) "✓ 扫描成功" else "将二维码放入框内，即可自动扫描",
                        color = if (scanSuccess) ScanSuccessColor else Color.White,
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center
                    )
                    // The pinch tip is hidden once a valid code has been accepted.
                    if (!scanSuccess) {
                        Text(
                            text = "双指缩放可手动调整焦距",
                            color = Color.White.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }

        // 底部「手动输入验证码」按钮，navigationBarsPadding 避开系统导航栏。
        Button(
            onClick = onManualInput,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 20.dp)
                .height(50.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF008CE6),
                contentColor = Color.White
            ),
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("手动输入验证码", style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * 扫描框遮罩 Canvas：
 * - 扫描框四周暗色遮罩
 * - 中心框 + 扫描线动画 + 四角脉冲
 * - 成功或失败时框内闪烁激活色
 * - isScanError 时激活色为红色，否则为绿色
 */
@Composable
private fun ScanOverlay(isScanSuccess: Boolean, isScanError: Boolean = false) {
    // One infinite transition drives both looping animations, so they share a single frame clock.
    val infiniteTransition = rememberInfiniteTransition(label = "scan")

    // The corner alpha runs 0.4 → 1 over 1200 ms and back again, and keeps doing so for as long as
    // the overlay is shown.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse"
    )

    // The scan-line position runs 0 → 1 over 2000 ms, then jumps back to the top edge instead of
    // reversing.
    val scanLineProgress by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "scanLine"
    )

    // 闪光动画：成功或失败时 alpha 由 0 升到 1，并保持。
    val successFlash by animateFloatAsState(
        targetValue = if (isScanSuccess || isScanError) 1f else 0f,
        animationSpec = tween(300),
        label = "successFlash"
    )

    // 共用的「激活色」：成功绿 / 失败红。
    val activeColor = if (isScanError) ScanErrorColor else ScanSuccessColor

    // The dark mask, the box, the scan line and the corners are all drawn in one Canvas in pixel
    // units. Only the proportions are shared with the dp layout in ScannerScreen.
    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        val boxSize = w * 0.7f
        val left = (w - boxSize) / 2
        // The box is square and sized from the width only. Example: on a 1080×2400 px canvas,
        // boxSize = 756, left = 162, top = 912.6 − 378 = 534.6, right = 918, bottom = 1290.6.
        val top = h * 0.382f - boxSize / 2
        val right = left + boxSize
        val bottom = top + boxSize

        // 暗色遮罩
        val overlayColor = Color.Black.copy(alpha = 0.5f)
        // The top and bottom bands span the full width. The two side bands cover only the box's
        // height, so the four rectangles never overlap and the box interior stays undimmed.
        drawRect(overlayColor, Offset(0f, 0f), Size(w, top))
        drawRect(overlayColor, Offset(0f, bottom), Size(w, h - bottom))
        drawRect(overlayColor, Offset(0f, top), Size(left, boxSize))
        drawRect(overlayColor, Offset(right, top), Size(w - right, boxSize))

        // 成功或失败时中心框内以激活色闪烁。
        if ((isScanSuccess || isScanError) && successFlash > 0f) {
            // At most 30% alpha of the active colour, so the preview stays visible behind the
            // flash.
            drawRect(
                color = activeColor.copy(alpha = successFlash * 0.3f),
                topLeft = Offset(left, top),
                size = Size(boxSize, boxSize)
            )
        }

        // 扫描线
        val scanY = top + scanLineProgress * boxSize
        // The line is inset 10 px on each side so its round caps stay inside the box edges.
        drawLine(
            color = activeColor.copy(alpha = 0.8f),
            start = Offset(left + 10, scanY),
            end = Offset(right - 10, scanY),
            strokeWidth = 3f,
            cap = StrokeCap.Round
        )

        // 四角
        val cornerColor = activeColor.copy(alpha = pulseAlpha)
        // Each corner arm is 8% of the box side. For a 756 px box that is about 60 px.
        val cornerLen = boxSize * 0.08f
        val strokeWidth = 8f
        val strokeStyle = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // Each path is an L shape with its bend on one box vertex. The paths go top-left,
        // top-right, bottom-left, then bottom-right.
        drawPath(Path().apply {
            moveTo(left, top + cornerLen)
            lineTo(left, top)
            lineTo(left + cornerLen, top)
        }, color = cornerColor, style = strokeStyle)

        drawPath(Path().apply {
            moveTo(right - cornerLen, top)
            lineTo(right, top)
            lineTo(right, top + cornerLen)
        }, color = cornerColor, style = strokeStyle)

        drawPath(Path().apply {
            moveTo(left, bottom - cornerLen)
            lineTo(left, bottom)
            lineTo(left + cornerLen, bottom)
        }, color = cornerColor, style = strokeStyle)

        drawPath(Path().apply {
            moveTo(right - cornerLen, bottom)
            lineTo(right, bottom)
            lineTo(right, bottom - cornerLen)
        }, color = cornerColor, style = strokeStyle)
    }
}

/**
 * Binds the back-camera preview and QR analysis once, the first time the AndroidView updates. It
 * then keeps an Animatable zoom in sync with the camera. Timestamps, zoom ratio and the error go
 * up to the caller through callbacks. The analyzer lambda is created once, so it reads the
 * caller's current values through rememberUpdatedState delegates instead of the values captured at
 * bind time.
 */
@Composable
private fun CameraPreview(
    onBarcodeDetected: (String, Float) -> Unit,
    zoomRatio: Float,
    maxZoomRatio: Float,
    onZoomRatioChanged: (Float) -> Unit,
    onMaxZoomRatioChanged: (Float) -> Unit,
    onQRDetectedTimeUpdated: (Long) -> Unit,
    lastQRDetectedTime: Long,
    lastZoomChangeTime: Long,
    onZoomChangeTimeUpdated: (Long) -> Unit,
    isSmallQRDetected: Boolean,
    analysisExecutor: ExecutorService,
    onError: (String) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The provider future is fetched once per composition of CameraPreview rather than on every
    // recomposition.
    val cameraProviderFuture = remember { ProcessCameraProvider.getInstance(context) }
    // camera stays null until binding succeeds. Both LaunchedEffects keyed on camera restart when
    // it becomes non-null.
    var camera by remember { mutableStateOf<Camera?>(null) }

    // 缩放动画值：其变化会同步写入相机。
    val zoomAnimatable = remember { Animatable(1.0f) }
    // maxZoomRatio 的 rememberUpdatedState 版本
    val currentMaxZoomRatio by rememberUpdatedState(maxZoomRatio)

    rememberUpdatedState(isSmallQRDetected)
    // lastQRDetectedTime 和 lastZoomChangeTime 的 rememberUpdatedState，
    // 供分析线程读取最新时间戳（而非首次渲染时捕获的值）。
    val currentLastQRDetectedTime by rememberUpdatedState(lastQRDetectedTime)
    // 最近一次检测到疑似二维码的时间（毫秒，0 = 从未检测到）。
    // 用于空闲回弹判定：解码失败但有疑似码时也视为"有 QR 活动"。
    var lastSuspectedTime by remember { mutableStateOf(0L) }
    // The analyzer compares these with the current time to decide on auto zoom-in. Reading the
    // captured parameters instead would freeze them at their first values.
    val currentZoomRatio by rememberUpdatedState(zoomRatio)
    val currentLastZoomChangeTime by rememberUpdatedState(lastZoomChangeTime)

    // zoomTarget：缩放动画目标。
    // 解码失败自动放大、捏合缩放、空闲回弹三条路径都写这一个变量。
    var zoomTarget by remember { mutableStateOf(1.0f) }

    // 捏合缩放期间不跑归位动画（避免动画值与手势值竞争）。
    var isPinching by remember { mutableStateOf(false) }

    // 手动缩放保持截止时间：now < manualZoomHoldUntil 时自动放大跳过。
    var manualZoomHoldUntil by remember { mutableStateOf(0L) }
    // 上一次捏合结束时是否处于放大状态（> 1.05），为 true 时空闲回弹跳过。
    var manualZoomSticky by remember { mutableStateOf(false) }

    // The idle loop below runs for the camera's whole lifetime, and these delegates give it the
    // latest pinch state rather than the state from when it started.
    val currentIsPinching by rememberUpdatedState(isPinching)
    val currentManualZoomHoldUntil by rememberUpdatedState(manualZoomHoldUntil)
    val currentManualZoomSticky by rememberUpdatedState(manualZoomSticky)

    // snapTo is a suspend function, but the gesture callback is not, so pinch steps are launched
    // in this scope.
    val scope = rememberCoroutineScope()
    // 监听 Animatable 值变化，写入绑定的相机
    LaunchedEffect(camera) {
        // Nothing is collected until the camera exists. When camera changes, the old collector is
        // cancelled and a new one binds to the new camera.
        val cam = camera ?: return@LaunchedEffect
        // The flow emits whenever the Animatable value changes, whether from animateTo or snapTo.
        // Each value goes to the camera and is echoed to the parent, so currentZoomRatio matches
        // what the camera was asked for.
        snapshotFlow { zoomAnimatable.value }
            .collect { value ->
                cam.cameraControl.setZoomRatio(value)
                onZoomRatioChanged(value)
            }
    }

    // zoomTarget 变化或捏合结束时，若不在捏合状态，以 0.8s EaseInOut 动画过渡到目标。
    LaunchedEffect(zoomTarget, isPinching) {
        // Changing either key cancels a running animateTo. Starting a pinch therefore stops any
        // in-flight animation, and ending a pinch restarts it from the current value toward the
        // new zoomTarget.
        if (!isPinching) {
            zoomAnimatable.animateTo(
                zoomTarget,
                animationSpec = tween(durationMillis = 800, easing = EaseInOut)
            )
        }
    }

    // 空闲回弹 job：每 500ms 检查一次，
    // 超过 3 秒既无解码成功也无疑似码、当前已放大、不在捏合中且未手动放大时，回到 1.0。
    LaunchedEffect(camera) {
        // The first check is held off by 500 ms after the effect starts.
        delay(500)
        while (true) {
            val now = System.currentTimeMillis()
            // lastSuspectedTime starts at 0, so until a suspect is seen only the decode timestamp
            // counts. Example: last decode at 10000, last suspect at 12500, now 15600, giving 3100
            // ms idle. That exceeds 3000, so the zoom may reset.
            val lastActiveTime = maxOf(currentLastQRDetectedTime, lastSuspectedTime)
            val idleForLong = now - lastActiveTime > 3000
            if (idleForLong && zoomTarget > 1.0f
                && !currentIsPinching
            && !currentManualZoomSticky
            ) {
                // This change restarts the animation effect, which eases back to 1.0 over 800 ms.
                zoomTarget = 1.0f
            }
            delay(500)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
        factory = { ctx ->
            PreviewView(ctx).apply {
                // COMPATIBLE 模式使用 TextureView 渲染预览。
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                // FILL_CENTER scales the preview to cover the whole view and crops the overflow.
                scaleType = PreviewView.ScaleType.FILL_CENTER
            }
        },

        modifier = Modifier.fillMaxSize(),
        update = { previewView ->
            // 只初始化一次,避免 Compose 重组时反复 bindToLifecycle
            if (camera == null) {
                try {
                    // get() waits for the provider future to complete before binding.
                    val cameraProvider = cameraProviderFuture.get()
                    val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                    val preview = Preview.Builder().build().also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }

                    // 只识别 QR 码
                    val barcodeScanner = BarcodeScanning.getClient(
                        BarcodeScannerOptions.Builder()
                            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                            .build()
                    )

                    // With KEEP_ONLY_LATEST, frames that arrive while the analyzer holds an image
                    // are dropped and only the newest waits. CameraX delivers it only after the
                    // current ImageProxy is closed. YUV_420_888 makes planes[0] the luminance
                    // plane that detectSuspectedQR reads.
                    val imageAnalysis = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                        .build()

                    // 单线程 executor（离开本屏时关闭）：分析与结果回调都在同一线程执行

                    imageAnalysis.setAnalyzer(analysisExecutor) { imageProxy ->
                        val mediaImage = imageProxy.image
                        // A frame with no backing Image is closed at once so the pipeline keeps
                        // moving.
                        if (mediaImage != null) {
                            val image = InputImage.fromMediaImage(
                                mediaImage,
                                imageProxy.imageInfo.rotationDegrees
                            )
                            // process runs asynchronously. All three listeners run on
                            // analysisExecutor, so onBarcodeDetected and the zoom logic run on
                            // that thread, not the main thread.
                            barcodeScanner.process(image)
                                .addOnSuccessListener(analysisExecutor) { barcodes ->
                                    for (barcode in barcodes) {
                                        // Barcodes without a raw value are skipped. Blank strings
                                        // are filtered next and never reach validation.
                                        val rawValue = barcode.rawValue ?: continue
                                        if (rawValue.isNotBlank()) {
                                            // Every non-blank decode counts as activity for the
                                            // idle snap-back, valid or not.
                                            onQRDetectedTimeUpdated(System.currentTimeMillis())
                                            // This is the fraction of the frame covered by the
                                            // barcode's bounding box, with a missing box giving 0.
                                            // The parent uses it only for the small-QR flag.
                                            val qrArea = barcode.boundingBox?.let {
                                                (it.width().toFloat() * it.height().toFloat()) /
                                                    (image.width.toFloat() * image.height.toFloat())
                                            } ?: 0f
                                            onBarcodeDetected(rawValue, qrArea)
                                        }
                                    }
                                    // 解码无结果（barcodes 为空）时检测疑似 QR，
                                    // 这是触发自动放大的唯一入口。
                                    if (barcodes.isEmpty()) {
                                        // This path runs only when ML Kit found nothing, so a
                                        // successful decode never triggers auto zoom-in.
                                        val now = System.currentTimeMillis()
                                        val suspectedDetected = detectSuspectedQR(imageProxy)
                                        if (suspectedDetected) {
                                            lastSuspectedTime = now
                                        }
                                        // 距上次缩放超过 1s 且不在手动缩放保持期内才放大，
                                        // 每次放大 1.8 倍，不超过硬件最大倍率。
                                        if (suspectedDetected &&
                                            now - currentLastZoomChangeTime > 1000 &&
                                            now > currentManualZoomHoldUntil
                                        ) {
                                            // Example: at 2.0× with a max of 10, the target is
                                            // 3.6. At 6.0× it is 10.8, capped to 10. At 9.95× it
                                            // is capped to 10, which is not more than 10.05, so
                                            // nothing changes. This stops repeated tiny steps near
                                            // the maximum.
                                            val targetRatio =
                                                (currentZoomRatio * 1.8f).coerceAtMost(currentMaxZoomRatio)
                                            if (targetRatio > currentZoomRatio + 0.1f) {
                                                zoomTarget = targetRatio
                                                // Recording the change time keeps auto steps at
                                                // least 1 s apart, which gives the 800 ms animation
                                                // time to finish first.
                                                onZoomChangeTimeUpdated(now)
                                                Log.d(
                                                    TAG,
                                                    "Suspected QR undecodable, zoom in to decode: " +
                                                        "$currentZoomRatio -> $targetRatio"
                                                )
                                            }
                                        }
                                    }
                                }
                                .addOnFailureListener(analysisExecutor) { e ->
                                    Log.e(TAG, "Barcode scanning failed", e)
                                }
                                .addOnCompleteListener(analysisExecutor) {
                                    // The frame is closed whether the scan succeeds or fails.
                                    // Without this, KEEP_ONLY_LATEST would never deliver another
                                    // frame.
                                    imageProxy.close()
                                }
                        } else {
                            imageProxy.close()
                        }
                    }

                    // Any use cases already bound to the process-wide provider are cleared before
                    // this screen's pair is bound.
                    cameraProvider.unbindAll()
                    // Binding to the lifecycle owner lets CameraX start and stop the camera with
                    // that lifecycle.
                    camera = cameraProvider.bindToLifecycle(
                        lifecycleOwner,
                        cameraSelector,
                        preview,
                        imageAnalysis
                    )

                    // 获取焦距范围，动态设置最大缩放倍率
                    camera?.cameraInfo?.zoomState?.observe(lifecycleOwner) { zoomState ->
                        onMaxZoomRatioChanged(zoomState.maxZoomRatio)
                    }

                    Log.d(TAG, "Camera initialized successfully")
                } catch (e: Exception) {
                    Log.e(TAG, "Camera initialization failed", e)
                    // Any setup exception becomes the caller's cameraError. The caller then drops
                    // this composable and shows the error panel with only a back button.
                    onError("相机初始化失败: ${e.message}")
                }
            }
        }
    )

        // 手势捏合缩放层：覆盖相机预览，接收双指手势。
        //
        // 捏合中直接 snapTo 目标值，手指离开后把最终值写回 zoomTarget，
        // 由 LaunchedEffect(zoomTarget, isPinching) 从当前位置动画归位。
        Box(
        modifier = Modifier
.fillMaxSize()
.pointerInput(camera, maxZoomRatio) {
            // 本次捏合累计的缩放值，NaN 表示尚未开始；手指离开时重置。
            var pinchStartScale = Float.NaN

            // coroutineScope keeps this pointerInput block suspended while two readers share the
            // pointer stream: the launched transform detector and the gesture-end watcher below.
            coroutineScope {
            // detectTransformGestures 逐个手势循环、永不返回，因此在子协程中运行。
            launch {
            // The pointerInput is keyed on camera and maxZoomRatio, so the whole block, including
            // pinchStartScale, restarts when either changes.
            detectTransformGestures(
            onGesture = { _, _, zoomChange, _ ->
                if (zoomChange != 1f) {
                    // 进入捏合模式：暂停归位动画。
                    isPinching = true
                    // 用户主动捏合，启动手动缩放保持计时，期间自动放大跳过。
                    manualZoomHoldUntil = System.currentTimeMillis() + MANUAL_ZOOM_HOLD_MS
                    // The first zoom event of a pinch starts from the live Animatable value. Later
                    // events chain from the previous target. Example: from 2.0, a change of 1.1
                    // gives 2.2, then 0.95 gives 2.09. The result is clamped to the range 1 to
                    // maxZoomRatio.
                    val base = if (pinchStartScale.isNaN()) zoomAnimatable.value else pinchStartScale
                    val targetScale = (base * zoomChange).coerceIn(1f, maxZoomRatio)
                    pinchStartScale = targetScale
                    // Steps under 0.001 are skipped to avoid launching snapTo coroutines for
                    // changes too small to matter.
                    if (abs(targetScale - zoomAnimatable.value) > 0.001f) {
                        scope.launch {
                            // snapTo cancels any animateTo still running on the Animatable, so the
                            // gesture value wins immediately.
                            zoomAnimatable.snapTo(targetScale)
                        }
                    }
                }
            }
        )
            }
            // 每个手势在所有手指抬起后结束，将最终缩放值同步到 zoomTarget。
            awaitEachGesture {
            // requireUnconsumed = false lets this watcher see the down event even after the
            // transform detector consumed it.
            awaitFirstDown(requireUnconsumed = false)
            // This loop returns only when no pointer is still pressed, which marks the end of the
            // whole gesture.
            while (awaitPointerEvent().changes.any { it.pressed }) Unit
            isPinching = false
            // A tap or drag without any zoom leaves pinchStartScale as NaN, so the current zoom is
            // kept as the target.
            val finalZoom = if (pinchStartScale.isNaN()) zoomAnimatable.value
                            else pinchStartScale
            pinchStartScale = Float.NaN
            // 记录用户是否主动放大，供空闲回弹 job 判断。
            manualZoomSticky = finalZoom > 1.05f
            // This write, together with isPinching = false, restarts the animation effect. Because
            // the Animatable already sits at finalZoom, the zoom settles without a visible jump.
            zoomTarget = finalZoom
            }
            }
        }
    )
    }
}

/**
 * 轻量疑似 QR 检测：只用亮度阈值 + 1:1:3:1:1 扫描线比例 + 垂直交叉验证，
 * 不跑完整 ML Kit 解码。找到至少两个互不重叠的定位图案候选时返回 true。
 */
private fun detectSuspectedQR(imageProxy: ImageProxy): Boolean {
    // For YUV_420_888, planes[0] is the luminance (Y) plane. Only brightness is used here.
    val plane = imageProxy.planes[0]
    val w = imageProxy.width
    val h = imageProxy.height
    val rowStride = plane.rowStride
    // A pixel is found at y * rowStride + x * pixStride. The row stride can exceed the width, so
    // row padding is skipped correctly.
    val pixStride = plane.pixelStride

    // 把亮度平面拷贝到 ByteArray，后续纯数组访问
    val bb = plane.buffer.duplicate()
    val bytes = ByteArray(bb.remaining())
    bb.get(bytes)

    // 第 0 步：计算平均亮度，作为自适应二值化阈值。每 8 像素采样一个点。
    var lumSum = 0L
    var lumCount = 0
    // The mean is taken on an 8-pixel grid. A 640×480 frame gives 80 × 60 = 4800 samples.
    for (y in 0 until h step 8) {
        for (x in 0 until w step 8) {
            lumSum += luminance(bytes, rowStride, pixStride, x, y)
            lumCount++
        }
    }
    // The mean luminance becomes the black/white cut-off. 128 is used only when there were no
    // samples, which happens for a zero width or height.
    val threshold = if (lumCount > 0) (lumSum / lumCount).toInt() else 128

    // 第 1 步：扫描线检测 1:1:3:1:1 模式。每隔 scanStep 行扫一次。
    data class CenterCluster(var cx: Float, var cy: Float, var moduleSize: Float)
    val candidates = ArrayList<CenterCluster>()
    // At least one row in 120 of the frame is scanned, and never closer than every second row.
    // Example: h = 480 gives a step of 4.
    val scanStep = maxOf(2, h / 120)

    // The first and last scanStep rows are skipped, which leaves margin for the vertical
    // cross-check.
    for (y in scanStep until h - scanStep step scanStep) {
        // 逐像素提取黑-白游程长度
        val runs = ArrayList<IntArray>() // [start_x, run_length, is_black]
        var runStart = 0
        var runLen = 0
        /**
         * The first run's colour is seeded from pixel 0, so x = 0 extends that run instead of
         * closing an empty one.
         */
        var runBlack = isBlack(threshold, bytes, rowStride, pixStride, 0, y)
        for (x in 0 until w) {
            val black = isBlack(threshold, bytes, rowStride, pixStride, x, y)
            if (black == runBlack) {
                runLen++
            } else {
                runs.add(intArrayOf(runStart, runLen, if (runBlack) 1 else 0))
                runStart = x
                runLen = 1
                runBlack = black
            }
        }
        /**
         * The last run is still open when the loop ends and is added here. Without it, a pattern
         * touching the right edge would be lost.
         */
        runs.add(intArrayOf(runStart, runLen, if (runBlack) 1 else 0))

        // 只看黑-白-黑-白-黑序列
        var i = 0
        /**
         * Windows of five consecutive runs are tested. i moves by one each time, so every
         * alignment of the alternating runs is tried.
         */
        while (i < runs.size - 4) {
            if (runs[i][2] == 1 && runs[i + 1][2] == 0 &&
                runs[i + 2][2] == 1 && runs[i + 3][2] == 0 && runs[i + 4][2] == 1
            ) {
                val c0 = runs[i][1]
                val c1 = runs[i + 1][1]
                val c2 = runs[i + 2][1]
                val c3 = runs[i + 3][1]
                val c4 = runs[i + 4][1]
                if (isRatio11311(c0, c1, c2, c3, c4)) {
                    // cx is the middle of the centre black run. Example: runs of 10, 10, 30, 10,
                    // 10 starting at x = 100 give cx = 100 + 10 + 10 + 15 = 135.
                    val cx = runs[i][0] + c0 + c1 + c2 / 2

                    // 第 2 步：垂直交叉验证。穿过 cx 的竖线同样应该是 1:1:3:1:1。
                    if (crossCheckVertical(bytes, rowStride, pixStride, threshold, cx, y, h, c2)) {
                        // The pattern's full horizontal width serves both as its size and as the
                        // merge radius.
                        val size = (c0 + c1 + c2 + c3 + c4).toFloat()
                        var merged = false
                        for (cl in candidates) {
                            // A hit within one pattern width on both axes of an existing candidate
                            // counts as the same finder pattern. Adjacent scan rows through one
                            // pattern therefore add only one candidate.
                            if (abs(cl.cx - cx) < size && abs(cl.cy - y) < size) {
                                merged = true
                                break
                            }
                        }
                        if (!merged) {
                            candidates.add(CenterCluster(cx.toFloat(), y.toFloat(), size))
                            // The function returns as soon as a second distinct pattern is seen,
                            // which skips the rest of the frame.
                            if (candidates.size >= 2) return true
                        }
                    }
                }
            }
            i++
        }
    }

    // 距离小于一个图案跨度的候选已被合并，这里只需数量判断。
    return candidates.size >= 2
}

private inline fun luminance(bytes: ByteArray, rowStride: Int, pixStride: Int, x: Int, y: Int): Int {
    // The mask turns the signed byte into a 0–255 luminance value.
    return bytes[y * rowStride + x * pixStride].toInt() and 0xFF
}

private inline fun isBlack(
    threshold: Int,
    bytes: ByteArray,
    rowStride: Int,
    pixStride: Int,
    x: Int,
    y: Int
): Boolean {
    // Pixels at exactly the threshold count as white.
    return luminance(bytes, rowStride, pixStride, x, y) < threshold
}

/** 约 ±50% 的模块偏差容差。 */
private fun isRatio11311(c0: Int, c1: Int, c2: Int, c3: Int, c4: Int): Boolean {
    // Example: a total of 70 gives m = 10 and tol = 5. The outer runs must be strictly between 5
    // and 15, and the centre strictly between 15 and 45. A total under 7 is rejected because one
    // module would then be narrower than one pixel.
    val total = c0 + c1 + c2 + c3 + c4
    if (total < 7) return false
    val m = total / 7.0f
    val tol = m / 2.0f
    return abs(c0 - m) < tol && abs(c1 - m) < tol && abs(c2 - 3f * m) < 3f * tol &&
        abs(c3 - m) < tol && abs(c4 - m) < tol
}

/**
 * 垂直交叉验证：从 cy 向上/向下扫描，统计 5 段游程，
 * 要求满足 1:1:3:1:1 比例，且中心段长度与水平方向不超过一倍偏差。
 */
private fun crossCheckVertical(
    bytes: ByteArray,
    rowStride: Int,
    pixStride: Int,
    threshold: Int,
    cx: Int,
    cy: Int,
    h: Int,
    expectedCenter: Int
): Boolean {
    // Indexes 0–4 hold the five runs from top to bottom. Index 2 is the centre black run, counted
    // in both directions starting from cy itself.
    val col = IntArray(5)
    // 向上
    var y = cy
    while (y >= 0 && isBlack(threshold, bytes, rowStride, pixStride, cx, y)) { col[2]++; y-- }
    // If the scan reaches the top edge still inside the centre black or the white above it, the
    // candidate is rejected. The outermost black run may run to the edge.
    if (y < 0) return false
    while (y >= 0 && !isBlack(threshold, bytes, rowStride, pixStride, cx, y)) { col[1]++; y-- }
    if (y < 0) return false
    while (y >= 0 && isBlack(threshold, bytes, rowStride, pixStride, cx, y)) { col[0]++; y-- }
    // 向下
    y = cy + 1
    // The downward scan starts at cy + 1 so the row at cy is not counted twice in the centre run.
    while (y < h && isBlack(threshold, bytes, rowStride, pixStride, cx, y)) { col[2]++; y++ }
    if (y >= h) return false
    while (y < h && !isBlack(threshold, bytes, rowStride, pixStride, cx, y)) { col[3]++; y++ }
    if (y >= h) return false
    while (y < h && isBlack(threshold, bytes, rowStride, pixStride, cx, y)) { col[4]++; y++ }

    // The distance check allows a vertical centre run from 0 up to twice the horizontal one.
    // Example: with expectedCenter = 30, any col[2] up to 60 passes.
    return isRatio11311(col[0], col[1], col[2], col[3], col[4]) &&
        abs(col[2] - expectedCenter) <= expectedCenter
}
