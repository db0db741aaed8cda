/*
 * Base class that stores its subclass's public instance fields in SharedPreferences and restores
 * them. The constructor opens a private preferences file named after the runtime class and loads
 * it at once. save writes each field under its own name with a typed put, and load sets each
 * stored value on the public field of the same name. Doubles are kept as the long form of their
 * bits, because SharedPreferences has no double type.
 */
package com.selrelix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class Preferences
{	
	private SharedPreferences sharedPreferences;
	
	protected Preferences(Context context)
	{
		// getClass() gives the subclass here, so each subclass uses its own file.
		sharedPreferences = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
		
		load();
	}
	
	public void save()
	{
		try
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			for (Field field : getClass().getFields())
			{
				// Constants are not stored.
				if (!Modifier.isPublic(field.getModifiers()) || Modifier.isStatic(field.getModifiers()))
				{
					continue;
				}
				
				Class<?> clazz = field.getType();
				String key = field.getName();
				Object object = field.get(this);
				// The value is turned into text and parsed back into the field's type in the
				// branches below.
				String value = object == null ? null : String.valueOf(object);
				
				if (object == null)
				{
					// A null field removes its key, so load leaves that field untouched.
					editor.remove(key);
				}
				else if (clazz == String.class)
				{
					editor.putString(key, value);
				}
				else if (clazz == Integer.class || clazz == Integer.TYPE)
				{
					editor.putInt(key, Integer.parseInt(value));
				}
				else if (clazz == Long.class || clazz == Long.TYPE)
				{
					editor.putLong(key, Long.parseLong(value));
				}
				else if (clazz == Boolean.class || clazz == Boolean.TYPE)
				{
					editor.putBoolean(key, Boolean.parseBoolean(value));
				}
				else if (clazz == Float.class || clazz == Float.TYPE)
				{
					editor.putFloat(key, Float.parseFloat(value));
				}
				else if (clazz == Double.class || clazz == Double.TYPE)
				{
					// Double.doubleToLongBits keeps the exact value; load reverses it with
					// longBitsToDouble.
					editor.putLong(key, Double.doubleToLongBits(Double.parseDouble(value)));
				}
			}
			
			// commit writes synchronously before save returns.
			editor.commit();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public void load()
	{
		try
		{
			Map<String,?> values = sharedPreferences.getAll();
			
			for (String key : values.keySet())
			{
				Object value = values.get(key);
				
				if (value == null)
				{
					continue;
				}
				
				try
				{
					// A stored key with no matching public field throws NoSuchFieldException,
					// which the catch below skips.
					Field field = getClass().getField(key);
					
					if (!Modifier.isPublic(field.getModifiers()) || Modifier.isStatic(field.getModifiers()))
					{
						continue;
					}
					
					Class<?> clazz = field.getType();
					
					if (clazz == Double.class || clazz == Double.TYPE)
					{
						field.set(this, Double.longBitsToDouble(Long.parseLong(value.toString())));
					}
					else
					{
						// The stored object is set as it is, so its type must suit the field, for
						// example an Integer for an int field.
						field.set(this, value);
					}
				}
				catch (NoSuchFieldException e)
				{
					// Ignore
				}
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
}
