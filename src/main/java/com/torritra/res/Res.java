/*
 * Holds one shared instance of each generated resource class, so other code can write ids as
 * Res.id.x or Res.layout.y. getIdentifier reads an int constant by its field name through
 * reflection.
 */
package com.torritra.res;

import com.torritra.tetb.R;

import java.lang.reflect.Field;

public final class Res {
	public static final R.anim anim = new R.anim();
	public static final R.attr attr = new R.attr();
	public static final R.color color = new R.color();
	public static final R.dimen dimen = new R.dimen();
	public static final R.drawable drawable = new R.drawable();
	public static final R.id id = new R.id();
	public static final R.layout layout = new R.layout();
	public static final R.menu menu = new R.menu();
	public static final R.raw raw = new R.raw();
	public static final R.string string = new R.string();
	public static final R.style style = new R.style();
	public static final R.xml xml = new R.xml();
	public static final R.styleable styleable = new R.styleable();
	
	/**
	 * Example: getIdentifier("oneImage", R.id.class) returns the value of R.id.oneImage.
	 */
	public static int getIdentifier(String name, Class<?> clazz) {
		int result = 0;
        try {
            Field field = clazz.getDeclaredField(name);
            // The argument is ignored for a static field. A missing name, a non-int field or a
            // non-static field throws, which the catch turns into 0.
            result = field.getInt(field);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
	}
}
