// A plain stand-in for the game engine's runtime, not the engine: the frame's run loop and its objects.
package RunLoop;

import Conditions.CCndExtension;
import Expressions.CValue;
import Extensions.CRunViewExtension;
import Runtime.MMFRuntime;
import Services.CBinaryFile;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class CRun {

	public final MMFRuntime rhApp;
	public int rh4EventCount;
	public final List<CRunViewExtension> objects = new ArrayList<CRunViewExtension>();
	/** The frame's events: told of each condition that came true, and on which object. */
	public BiConsumer<CRunViewExtension, Integer> eventHandler;

	public CRun(MMFRuntime app) {
		rhApp = app;
	}

	/** Creates object Extensions.CRun{name} on the frame at (x, y) from its data. */
	public CRunViewExtension createObject(String name, int x, int y, byte[] data) throws ReflectiveOperationException {
		CRunViewExtension object = (CRunViewExtension) Class.forName("Extensions.CRun" + name)
				.getDeclaredConstructor().newInstance();
		object.rh = this;
		object.ho = new CObjectHandle(this, x, y);
		objects.add(object);
		object.createRunView(new CBinaryFile(data), new CCreateObjectInfo(), 0);
		return object;
	}

	/** Evaluates expression num of an object with its parameters (ints, doubles or strings). */
	public CValue expression(CRunViewExtension object, int num, Object... parameters) {
		for (Object parameter : parameters) {
			CValue value = parameter instanceof Integer ? new CValue((Integer) parameter)
					: new CValue(parameter instanceof Number ? ((Number) parameter).doubleValue() : 0);
			if (parameter instanceof String)
				value.forceString((String) parameter);
			object.ho.expParams.add(value);
		}
		return object.expression(num);
	}

	public void tick() {
		rh4EventCount++;
		for (CRunViewExtension object : new ArrayList<CRunViewExtension>(objects)) {
			if (!object.ho.running)
				object.ho.running = object.handleRunObject() == 2;
			Integer code;
			while ((code = object.ho.events.poll()) != null) {
				object.ho.hoFlags |= 2;
				boolean met = object.condition(code, new CCndExtension());
				object.ho.hoFlags &= ~2;
				if (met && eventHandler != null)
					eventHandler.accept(object, code);
			}
		}
	}
}
