// Stands in for the device's camera and microphone, which Robolectric lacks: one back camera that records 480p, and a
// recorder whose recording leaves a small file at its output path (a stop outside a recording throws, as the device's
// does). Built on Robolectric's shadow API, so it compiles with the tests; robolectric.properties registers the
// recorder, and support.Host installs the camera.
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

	private int orientationHint;
	/** Whether a recording runs: the shadow's own state turns back to "configured" on setPreviewDisplay. */
	private boolean recording;

	/** Gives the device one back camera (id 0) with a 480p camcorder profile. */
	public static void install() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(10,
				CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
				1024 * 1024, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
	}

	@Implementation
	protected void setOrientationHint(int degrees) {
		// Stores any value; the device's MediaRecorder throws IllegalArgumentException for angles
		// other than 0, 90, 180 and 270.
		orientationHint = degrees;
	}

	/** The rotation the recording is tagged with for playback. */
	public int getOrientationHint() {
		return orientationHint;
	}

	@Override
	@Implementation
	protected void start() {
		super.start();
		recording = true;
	}

	@Override
	@Implementation
	protected void reset() {
		super.reset();
		recording = false;
	}

	@Override
	@Implementation
	protected void stop() {
		// as the device: stop outside a recording (e.g. after an error reset the recorder) throws
		if (!recording) {
			throw new IllegalStateException("stop called in an invalid state");
		}
		recording = false;
		super.stop();
		// what was recorded: a small file at the output path
		try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
			// Writes 1024 zero bytes, not an MPEG-4 file as the device's recorder would.
			out.write(new byte[1024]);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
