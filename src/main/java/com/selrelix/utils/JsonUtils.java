/*
 * Converts between org.json objects and plain Java objects by reflecting over their public fields.
 * objectToJson writes each non-null field and turns nested objects and list items into nested JSON
 * objects by calling itself. objectFromJson builds the target through its no-argument constructor
 * and fills each instance field whose name is present in the JSON. It chooses a conversion from
 * the declared field type, and it calls itself for nested objects and for the elements of a
 * generic List. A BigDecimal is written as a double and is read back through getString.
 */
package com.selrelix.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils
{
    @SuppressWarnings("unchecked")
    public static<T> T objectFromJson(JSONObject json, Class<T> clazz) throws Exception
    {
        // The class needs an accessible no-argument constructor; a failure here is thrown to the
        // caller.
        T object = clazz.newInstance();

        // getFields returns only public fields, including inherited ones, so private and protected
        // state is never read.
        for (Field field : clazz.getFields())
        {
            String fieldName = field.getName();

            // Constants are not read back, even when objectToJson wrote them.
            if (!json.has(fieldName) || Modifier.isStatic(field.getModifiers()))
            {
                continue;
            }

            Class<?> fieldClass = field.getType();

            if (fieldClass == Double.class)
            {
                // org.json gives an Integer for a whole number, which a boxed field cannot take.
                field.set(object, json.getDouble(fieldName));
            }
            else if (fieldClass == Long.class)
            {
                // getLong also accepts a whole number stored as an Integer, or a numeric string.
                field.set(object, json.getLong(fieldName));
            }
            else if (fieldClass == String.class ||
                fieldClass == Integer.TYPE ||
                fieldClass == Integer.class ||
                fieldClass == Double.TYPE ||
                fieldClass == Boolean.TYPE ||
                fieldClass == Boolean.class ||
                fieldClass == Long.TYPE)
            {
                // Field.set unwraps and widens primitives, so an Integer from org.json fits an
                // int, long or double field.
                field.set(object, json.get(fieldName));
            }
            else if (fieldClass == BigDecimal.class)
            {
                // Building the BigDecimal from text avoids the rounding of a double.
                field.set(object, new BigDecimal(json.getString(fieldName)));
            }
            else if (fieldClass == Map.class)
            {
                HashMap<String,Object> map = new HashMap<String, Object>();
                JSONObject jsonMap = json.getJSONObject(fieldName);
                Iterator<String> keys = jsonMap.keys();

                while (keys.hasNext())
                {
                    String key = keys.next();

                    // Values keep their org.json form, so a nested object stays a JSONObject
                    // inside the map.
                    map.put(key, jsonMap.get(key));
                }

                field.set(object, map);
            }
            else if (fieldClass == List.class)
            {
                ArrayList<Object> list = new ArrayList<Object>();
                JSONArray jsonArray = json.getJSONArray(fieldName);

                for (int i = 0; i < jsonArray.length(); i++)
                {
                    try
                    {
                        // The element class comes from the field's generic argument. If the field
                        // is a raw List, or the element is not an object or fails to convert, the
                        // raw element, such as a JSONObject or a string, is added instead.
                        Class<?> objectClass = (Class<?>)((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0];

                        list.add(objectFromJson(jsonArray.getJSONObject(i), objectClass));
                    }
                    catch (Exception e)
                    {
                        list.add(jsonArray.get(i));
                    }
                }

                field.set(object, list);
            }
            else
            {
                // Every other type is read as a nested object, so the JSON value must be an
                // object, or getJSONObject throws.
                field.set(object, objectFromJson(json.getJSONObject(fieldName), fieldClass));
            }
        }

        return object;
    }

    public static JSONObject objectToJson(Object object) throws Exception
    {
        JSONObject json = new JSONObject();

        // Public static fields are included here as well and are written out like instance fields.
        for (Field field : object.getClass().getFields())
        {
            String name = field.getName();
            Class<?> clazz = field.getType();
            Object value = field.get(object);

            // A null field writes no key, so reading back leaves that field at the default from
            // the constructor.
            if (value == null)
            {
                continue;
            }

            if (clazz == String.class ||
                clazz == Integer.TYPE ||
                clazz == Integer.class ||
                clazz == Double.TYPE ||
                clazz == Double.class ||
                clazz == Boolean.TYPE ||
                clazz == Boolean.class ||
                clazz == Long.TYPE ||
                clazz == Long.class)
            {
                json.put(name, value);
            }
            else if (clazz == BigDecimal.class)
            {
                // doubleValue can round, so a value such as 0.1234567890123456789 loses digits.
                json.put(name, ((BigDecimal)value).doubleValue());
            }
            else if (clazz == Map.class)
            {
                // The entries are written as they are, the form objectFromJson reads back.
                json.put(name, new JSONObject((Map)value));
            }
            else if (clazz == List.class)
            {
                JSONArray array = new JSONArray();

                for (Object item : (List)value)
                {
                    // Each item is converted as a nested object, the form objectFromJson reads for
                    // a typed List.
                    array.put(objectToJson(item));
                }

                json.put(name, array);
            }
            else
            {
                // Any other type becomes a nested object made from its own public fields.
                json.put(name, objectToJson(value));
            }
        }

        return json;
    }
}
