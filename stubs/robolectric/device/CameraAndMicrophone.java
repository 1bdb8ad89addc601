// Stands in for the device's camera and microphone, which Robolectric lacks: one back camera that records 480p, and a
// recorder whose recording leaves a small file at its output path. Built on Robolectric's shadow API, so it compiles
// with the tests; robolectric.properties registers the recorder, and support.Host installs the camera.
package device;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class CameraAndMicrophone extends ShadowMediaRecorder {

	/** Gives the device one back camera (id 0) with a 480p camcorder profile. */
	public static void install() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(10,
				CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
				1024 * 1024, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
	}

	@Override
	@Implementation
	protected void stop() {
		super.stop();
		// what was recorded: a small file at the output path
		try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
			out.write(new byte[1024]);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
