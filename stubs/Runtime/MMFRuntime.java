// A plain stand-in for the game engine's runtime, not the engine: the activity that shows the frame and runs its loop.
package Runtime;

import Extensions.CRunViewExtension;
import RunLoop.CRun;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MMFRuntime extends Activity {

	public static MMFRuntime inst;
	public FrameLayout controlView;
	public CRun rh;

	private final Handler loop = new Handler(Looper.getMainLooper());
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			rh.tick();
			loop.postDelayed(this, 16);
		}
	};
	private PermissionsResultAction permissionAction;
	private String[] permissionsAsked = {};
	private final Set<String> refused = new HashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inst = this;
		controlView = new FrameLayout(this);
		setContentView(controlView);
		rh = new CRun(this);
		loop.post(tick);
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (CRunViewExtension object : rh.objects)
			object.pauseRunObject();
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (CRunViewExtension object : rh.objects)
			object.continueRunObject();
	}

	@Override
	protected void onDestroy() {
		loop.removeCallbacks(tick);
		for (CRunViewExtension object : rh.objects)
			object.destroyRunObject(false);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (CRunViewExtension object : rh.objects)
			object.onActivityResult(requestCode, resultCode, data);
	}

	public boolean hasPermissionGranted(String permission) {
		return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean hasManifestPermission(String permission) {
		try {
			String[] asked = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
			return asked != null && Arrays.asList(asked).contains(permission);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The user refused it before, and the system will not ask again. */
	public boolean hasPermissionBlocked(String permission) {
		return refused.contains(permission) && !shouldShowRequestPermissionRationale(permission);
	}

	public void askForPermission(String[] permissions, PermissionsResultAction action) {
		permissionsAsked = permissions;
		permissionAction = action;
		requestPermissions(permissions, 1);
	}

	/** Empty results, as for a cancelled request, refuse all that was asked. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		String denied = null;
		for (int i = permissionsAsked.length - 1; i >= 0; i--) {
			if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED)
				continue;
			denied = permissionsAsked[i];
			if (i < grantResults.length)
				refused.add(denied);
		}
		PermissionsResultAction action = permissionAction;
		permissionAction = null;
		if (action == null)
			return;
		if (denied == null)
			action.onGranted();
		else
			action.onDenied(denied);
	}
}
