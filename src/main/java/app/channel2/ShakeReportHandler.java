/*
 * Connects a shake detector to a Flutter channel and sends a report email. When the phone is
 * shaken, hearShake sends shakeDetected to Dart over the same channel. Dart can then call onReport
 * with an address, subject, body and optional screenshot path, and the handler opens an email
 * chooser. Shakes are only detected between startListening and stopListening, which the owner must
 * call.
 */
package app.channel2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlin.collections.MapsKt;

import com.squareup.seismic.ShakeDetector;

/**
 * 功能: 监听摇一摇事件并处理报告（发送邮件，附带截图）
 */
public final class ShakeReportHandler implements MethodHandler, ShakeDetector.Listener {

    private final Activity activity;
    private final String channelName = "indo.is/shakeandreport";
    /**
     * The detector calls this handler's hearShake when it senses a shake.
     */
    private final ShakeDetector shakeDetector = new ShakeDetector(this);

    public ShakeReportHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public String getChannelName() {
        return channelName;
    }

    @Override
    public Object handleCall(MethodCall call, MethodChannel.Result result,
                             Continuation<? super Unit> continuation) {
        // Any other method name is answered with result.notImplemented().
        if ("onReport".equals(call.method)) {
            // A null path means the email goes without an attachment.
            String screenshotPath = call.argument("screenshotPath");
            String emailAddress = "";
            String subject = "";
            String body = "";
            if (call.argument("emailAddress") != null) {
                emailAddress = call.argument("emailAddress");
            }
            if (call.argument("subject") != null) {
                subject = call.argument("subject");
            }
            if (call.argument("body") != null) {
                body = call.argument("body");
            }
            sendReportEmail(screenshotPath, emailAddress, subject, body);
            // "Done" is sent once the chooser is launched, not once an email has actually been
            // sent.
            result.success("Done");
        } else {
            result.notImplemented();
        }
        return Unit.INSTANCE;
    }

    /**
     * 检测到摇一摇时，在本通道上发送 shakeDetected（第四个参数取默认值）。
     */
    @Override
    public void hearShake() {
        // Sends an empty argument map; the Dart side decides whether to answer with onReport.
        MethodChannelManager.INSTANCE.sendOnChannel(getChannelName(),
                "shakeDetected", MapsKt.emptyMap(), null);
    }

    /** 开始传感器监听 */
    public final void startListening() {
        Object sensorService = activity.getSystemService(Context.SENSOR_SERVICE);
        SensorManager sensorManager = (sensorService instanceof SensorManager)
                ? (SensorManager) sensorService : null;
        // Sensor readings are delivered at the UI rate, a moderate sampling speed.
        shakeDetector.start(sensorManager, SensorManager.SENSOR_DELAY_UI);
    }

    /** 停止传感器监听 */
    public final void stopListening() {
        // Stops the sensor listening begun in startListening.
        shakeDetector.stop();
    }

    private void sendReportEmail(String screenshotPath, String emailAddress,
                                 String subject, String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        // EXTRA_EMAIL requires an array; when no address was given it holds one empty string.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        if (screenshotPath != null) {
            File screenshotFile = new File(screenshotPath);
            // The authority must match a FileProvider declared for the app, and the file must lie
            // under one of its configured paths, otherwise getUriForFile throws
            // IllegalArgumentException.
            Uri screenshotUri = FileProvider.getUriForFile(
                    activity, "is.indo.android.provider", screenshotFile);
            emailIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            // Lets the receiving email app read the content URI of the screenshot.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // The chooser always lets the user pick which app sends the email.
        activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }
}
