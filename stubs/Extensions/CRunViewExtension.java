// A plain stand-in for the game engine's runtime, not the engine: the base of objects that show a view on the frame.
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import RunLoop.CCreateObjectInfo;
import RunLoop.CObjectHandle;
import RunLoop.CRun;
import Services.CBinaryFile;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

public class CRunViewExtension {

	public CObjectHandle ho;
	public CRun rh;
	public View view;

	public void createRunView(CBinaryFile file, CCreateObjectInfo cob, int version) {
	}

	public int handleRunObject() {
		return 0;
	}

	public void destroyRunObject(boolean bFast) {
	}

	public void pauseRunObject() {
	}

	public void continueRunObject() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public boolean condition(int num, CCndExtension cnd) {
		return false;
	}

	public void action(int num, CActExtension act) {
	}

	public CValue expression(int num) {
		return null;
	}

	public int getNumberOfConditions() {
		return 0;
	}

	/** Puts v into the frame's view at the object's place and size. */
	public void setView(View v) {
		view = v;
		FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(ho.hoImgWidth, ho.hoImgHeight);
		place.leftMargin = ho.hoX;
		place.topMargin = ho.hoY;
		rh.rhApp.controlView.addView(v, place);
	}

	public void setViewX(int x) {
		place().leftMargin = x;
		view.requestLayout();
	}

	public void setViewY(int y) {
		place().topMargin = y;
		view.requestLayout();
	}

	public void setViewWidth(int width) {
		place().width = width;
		view.requestLayout();
	}

	public void setViewHeight(int height) {
		place().height = height;
		view.requestLayout();
	}

	private FrameLayout.LayoutParams place() {
		return (FrameLayout.LayoutParams) view.getLayoutParams();
	}
}
