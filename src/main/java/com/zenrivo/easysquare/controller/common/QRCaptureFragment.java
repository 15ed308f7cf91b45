/*
 * Dialog that runs the camera preview on a surface, decodes the preview frames for a QR code and
 * reports the outcome to a listener. The surface callbacks open the camera when the surface exists
 * and release it when it goes. onPreviewFrame feeds each frame to decode until one yields text; it
 * then sets the accepted flag, releases the camera and dismisses before calling onQRAccept. The
 * cancel button and a dialog cancel both end in onQRCancel. releaseCamera can be called
 * repeatedly, because it nulls the camera after the first release.
 */
package com.zenrivo.easysquare.controller.common;

import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenrivo.easysquare.R;

import java.io.IOException;

import timber.log.Timber;

/**
 * Shows the camera preview and decodes QR codes from its frames. The first code read goes to the
 * listener's onQRAccept and closes the dialog; cancelling the dialog calls onQRCancel.
 */
public class QRCaptureFragment extends DialogFragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public interface QRCodeListener {
        void onQRAccept(String text);

        void onQRCancel();

        void onPermissionGranted();
    }

    /**
     * An activity that forwards the camera permission result to the scanning field.
     */
    public interface QRScannerActivity {
        void setQRCodeListener(QRCodeListener listener);
    }

    private QRCodeListener listener;
    private Camera camera;
    /**
     * Set on the first decoded code, so frames already queued after it are ignored and the
     * listener gets a single accept.
     */
    private boolean accepted;

    public void setListener(QRCodeListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment registers itself as the surface's callback, so the camera's life follows
        // the surface's.
        View view = inflater.inflate(R.layout.fragment_qr_capture, container, false);
        ((SurfaceView) view.findViewById(R.id.qr_preview)).getHolder().addCallback(this);
        view.findViewById(R.id.qr_cancel).setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onQRCancel();
        });
        return view;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) listener.onQRCancel();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // If opening or starting fails, the error is only logged: the dialog stays open with no
        // preview and no frames arrive.
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            // Every preview frame is delivered to onPreviewFrame on this fragment.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Timber.e(e, "Camera not available");
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (accepted) return;
        // decode needs the exact preview width and height to read the luminance plane, so they
        // come from the current parameters.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text != null) {
            // Order matters: set the flag, stop the callback and the camera, close the dialog, and
            // only then hand the text on.
            accepted = true;
            releaseCamera();
            dismiss();
            if (listener != null) listener.onQRAccept(text);
        }
    }

    /**
     * @return the text of the QR code in the NV21 frame, or null when the frame holds none
     */
    static String decode(byte[] frame, int width, int height) {
        // The source reads the first width×height bytes of the NV21 buffer, its luminance plane,
        // over the whole frame with no crop and no mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // Clearing the callback before stopping keeps further frames from reaching
            // onPreviewFrame; the null reset makes later calls do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Releases here as well as in surfaceDestroyed; whichever runs second finds the camera
        // null.
        releaseCamera();
        super.onDestroyView();
    }
}
