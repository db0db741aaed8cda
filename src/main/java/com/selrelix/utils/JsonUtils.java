package com.selrelix.utils;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts between JSON and objects by reflection over public fields only. Private and package
 * fields are never read or written.
 */
public class JsonUtils
{
    @SuppressWarnings("unchecked")
    public static<T> T objectFromJson(JSONObject json, Class<T> clazz) throws Exception
    {
        // This needs a public no-argument constructor. Fields missing from the JSON keep whatever
        // value that constructor gives them.
        T object = clazz.newInstance();

        for (Field field : clazz.getFields())
        {
            String fieldName = field.getName();

            if (!json.has(fieldName))
            {
                continue;
            }

            Class<?> fieldClass = field.getType();

            if (fieldClass == String.class ||
                fieldClass == Integer.TYPE ||
                fieldClass == Integer.class ||
                fieldClass == Double.TYPE ||
                fieldClass == Double.class ||
                fieldClass == Boolean.TYPE ||
                fieldClass == Boolean.class ||
                fieldClass == Long.TYPE ||
                fieldClass == Long.class)
            {
                // The value is stored exactly as org.json returns it. If it cannot be assigned to
                // the field's type, field.set throws and the whole conversion fails.
                field.set(object, json.get(fieldName));
            }
            else if (fieldClass == BigDecimal.class)
            {
                // The value is read through its string form, so the decimal digits are not routed
                // through a double.
                field.set(object, new BigDecimal(json.getString(fieldName)));
            }
            else if (fieldClass == Map.class)
            {
                // Values are copied raw, so nested objects and arrays stay as JSONObject and
                // JSONArray.
                HashMap<String,Object> map = new HashMap<String, Object>();
                JSONObject jsonMap = json.getJSONObject(fieldName);
                Iterator<String> keys = jsonMap.keys();

                while (keys.hasNext())
                {
                    String key = keys.next();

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
                    // Every element must be a JSON object. This call is outside the try, so one
                    // non-object element aborts the whole conversion.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    try
                    {
                        // The element class comes from the field's generic argument. If the field
                        // is a raw List, or the element fails to convert, the raw JSONObject is
                        // added instead.
                        Class<?> objectClass = (Class<?>)((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0];

                        list.add(objectFromJson(jsonObject, objectClass));
                    }
                    catch (Exception e)
                    {
                        list.add(jsonObject);
                    }
                }

                field.set(object, list);
            }
            else
            {
                // Every other field type is treated as a nested object and converted recursively.
                field.set(object, objectFromJson(json.getJSONObject(fieldName), fieldClass));
            }
        }

        return object;
    }

    /**
     * Null fields are left out of the result, so reading it back leaves those fields at their
     * constructor defaults.
     */
    public static JSONObject objectToJson(Object object) throws Exception
    {
        JSONObject json = new JSONObject();

        for (Field field : object.getClass().getFields())
        {
            String name = field.getName();
            Class<?> clazz = field.getType();
            Object value = field.get(object);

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
                // Written as a double, so digits beyond double precision are rounded.
                json.put(name, ((BigDecimal)value).doubleValue());
            }
            else if (clazz == List.class)
            {
                JSONArray array = new JSONArray();

                for (Object item : (List)value)
                {
                    // Each item is serialized through its own public fields, as an object.
                    array.put(objectToJson(item));
                }

                json.put(name, array);
            }
            else
            {
                json.put(name, objectToJson(value));
            }
        }

        return json;
    }
}
