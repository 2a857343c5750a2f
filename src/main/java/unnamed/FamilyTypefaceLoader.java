/*
 * Creates a Typeface by reflectively calling Typeface.createFromFamiliesWithDefault. It passes a
 * one-element array holding the given font family object, the name sans-serif, and -1 for both int
 * arguments. Access errors and exceptions thrown by the call are reported and give a null
 * Typeface.
 */
package unnamed;

import android.graphics.Typeface;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FamilyTypefaceLoader extends TypefaceLoader {

	@Override
	public Method getCreateMethod(Class<?> fontFamily) throws NoSuchMethodException{
		final Class<?>[] params = {
				Array.newInstance(fontFamily, 1).getClass(),
				String.class,
				int.class, int.class};

		// getDeclaredMethod throws NoSuchMethodException unless all four parameter types match
		// exactly.
		Method m = Typeface.class.getDeclaredMethod("createFromFamiliesWithDefault", params);
		m.setAccessible(true);
		return m;
	}

	@Override
	public Typeface createTypeface(Object fontH){
		Typeface tf = null;

		try {
			Object families = Array.newInstance(fontFamilyClass, 1);
			Array.set(families, 0, fontH);
			tf = (Typeface) createFromFamiliesMethod.invoke(null, new Object[] {
					families, "sans-serif", -1, -1 });
		} catch (IllegalAccessException | InvocationTargetException e) {
			ErrorReporter.report(e);
		}

		return tf;
	}
}
