/*
 * Takes a camera preview bitmap and decodes a QR code or barcode from it with ZXing. A decoded
 * http or https URL opens in the in-app web page, and any other text is sent to the portal's
 * /verify path, whose reply is shown. rememberQrScan wraps the camera launcher and decodeQr.
 * ScanCodeScreen holds the scanned text as state, seeded from scanResult, so a new scan replaces
 * it and starts a new verification.
 */
package com.rennono.nasagant.ui.scan

import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.rennono.nasagant.net.PushRepo
import com.rennono.nasagant.net.UniqueCode
import com.rennono.nasagant.net.portal
import com.rennono.nasagant.ui.web.TitleBar
import com.rennono.nasagant.ui.web.WebViewPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 图中二维码（或条码）的文字，没有时为 null。 */
fun decodeQr(bmp: Bitmap): String? {
    // Pixels are copied as ARGB ints with a stride equal to the width, which is the layout
    // RGBLuminanceSource expects.
    val px = IntArray(bmp.width * bmp.height)
    bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
    return try {
        // HybridBinarizer turns the luminance into black and white. When no code is found, decode
        // throws a ReaderException, which is returned as null.
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
    } catch (e: ReaderException) { null }
}

/** 扫码：经系统相机拍一张照片并识别，识别出的文字交给 onText。返回开始扫码的动作。 */
@Composable
fun rememberQrScan(onText: (String) -> Unit): () -> Unit {
    val ctx = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        val text = bmp?.let(::decodeQr)
        // A null bitmap means the capture was cancelled, so no toast appears. Only a photo in
        // which no code was found gets the toast.
        if (text != null) onText(text) else if (bmp != null) Toast.makeText(ctx, "未识别到二维码", Toast.LENGTH_SHORT).show()
    }
    return {
        // If launching the camera throws, the user sees a toast instead of a crash.
        try { launcher.launch(null) } catch (e: Exception) { Toast.makeText(ctx, "无法打开相机", Toast.LENGTH_SHORT).show() }
    }
}

/**
 * 扫一扫（服务 13）：网址在内置网页中打开；其余文字作为云验证码交门户验证并显示结果。
 * scanResult 为别处（我的页）已扫到的文字，进入时即按它处理。
 */
@Composable
fun ScanCodeScreen(onBack: () -> Unit, scanResult: String) {
    val ctx = LocalContext.current
    var text by remember { mutableStateOf(scanResult) }
    var result by remember { mutableStateOf("") }
    val scan = rememberQrScan { text = it }
    if (text.startsWith("http://") || text.startsWith("https://")) {
        // Going back from the page clears the text. That shows the scan screen again, and no
        // verification runs because the effect skips empty text.
        WebViewPage(pageTitle = "扫描结果", pageUrl = text, transparentTheme = true, onBack = { text = "" })
        return
    }
    // The effect is keyed on text, so a new scan cancels any verification still running and starts
    // one for the new text.
    LaunchedEffect(text) {
        if (text.isEmpty()) return@LaunchedEffect
        result = "云验证中…"
        // The portal's reply text is shown as it is. An exception becomes a failure message inside
        // the IO block, so result is always replaced.
        result = withContext(Dispatchers.IO) {
            try {
                portal(ctx, "/verify", "code" to text, "user" to UniqueCode.ensureCode(ctx), "uid" to PushRepo.accountUid(ctx))
            } catch (e: Exception) { "验证失败：${e.message}" }
        }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TitleBar("扫一扫", onBack)
        Button(onClick = scan) { Text("拍照扫码") }
        if (text.isNotEmpty()) Text("扫描内容：$text")
        if (result.isNotEmpty()) Text(result)
    }
}
