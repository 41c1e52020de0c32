/*
 * Wraps an org.json JSONObject. parse builds one from text, the typed field readers convert
 * loosely and fall back to a default instead of throwing, and the setters store Java null as JSON
 * null. Nested objects and arrays are returned as new wrappers around the same underlying JSON, so
 * changes made through them show in the parent. Every read goes through value, which treats a
 * missing key and a JSON null alike.
 */
package it.aruba.adt.internal.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Oggetto JSON con accessi tipizzati che non lanciano eccezioni: un campo mancante, null o di un
 * altro tipo restituisce il valore di default.
 */
public class FastJSONObject
{
    final JSONObject m_oObject;

    public FastJSONObject()
    {
        m_oObject = new JSONObject();
    }

    /**
     * Keeps the given object by reference; FastJSONArray uses this constructor to wrap its
     * entries.
     */
    FastJSONObject(JSONObject oObject)
    {
        m_oObject = oObject;
    }

    /**
     * @return l'oggetto letto, o null se il testo non e' JSON valido o non e' un oggetto.
     */
    public static FastJSONObject parse(String szJSON)
    {
        if (szJSON == null)
            return null;

        try
        {
            // nextValue reads one value of any kind, so a top-level array, string or number is
            // turned away by the check below rather than by an exception.
            Object oValue = new org.json.JSONTokener(szJSON).nextValue();
            if (!(oValue instanceof JSONObject))
                return null;

            return new FastJSONObject((JSONObject) oValue);
        }
        catch (JSONException oException)
        {
            return null;
        }
    }

    private Object value(String szKey)
    {
        Object oValue = m_oObject.opt(szKey);
        // Folding JSON null into null lets every reader treat a null field as missing and return
        // its default.
        return (oValue == null || oValue == JSONObject.NULL) ? null : oValue;
    }

    public String stringField(String szKey)
    {
        // Without a default, a missing field reads as the empty string, not as null.
        return stringField(szKey, "");
    }

    public String stringField(String szKey, String szDefault)
    {
        Object oValue = value(szKey);
        if (oValue instanceof String)
            return (String) oValue;
        if (oValue instanceof Number || oValue instanceof Boolean)
            return oValue.toString();
        return szDefault;
    }

    public boolean booleanField(String szKey)
    {
        return booleanField(szKey, false);
    }

    public boolean booleanField(String szKey, boolean bDefault)
    {
        Object oValue = value(szKey);
        if (oValue instanceof Boolean)
            return (Boolean) oValue;
        if (oValue instanceof String)
        {
            // Strings are accepted too, ignoring case, so "TRUE" reads as true; any other text
            // gives the default.
            if ("true".equalsIgnoreCase((String) oValue))
                return true;
            if ("false".equalsIgnoreCase((String) oValue))
                return false;
        }
        return bDefault;
    }

    public int intField(String szKey)
    {
        return intField(szKey, 0);
    }

    public int intField(String szKey, int nDefault)
    {
        Object oValue = value(szKey);
        if (oValue instanceof Number)
            return ((Number) oValue).intValue();
        if (oValue instanceof String)
        {
            try
            {
                // Surrounding spaces are allowed, so " 42 " gives 42, while "4.5" fails to parse
                // and gives the default.
                return Integer.parseInt(((String) oValue).trim());
            }
            catch (NumberFormatException oException)
            {
                return nDefault;
            }
        }
        return nDefault;
    }

    public double doubleField(String szKey, double dDefault)
    {
        Object oValue = value(szKey);
        if (oValue instanceof Number)
            return ((Number) oValue).doubleValue();
        if (oValue instanceof String)
        {
            try
            {
                return Double.parseDouble(((String) oValue).trim());
            }
            catch (NumberFormatException oException)
            {
                return dDefault;
            }
        }
        return dDefault;
    }

    public FastJSONObject objectField(String szKey)
    {
        return objectField(szKey, null);
    }

    public FastJSONObject objectField(String szKey, FastJSONObject oDefault)
    {
        Object oValue = value(szKey);
        if (oValue instanceof JSONObject)
            return new FastJSONObject((JSONObject) oValue);
        return oDefault;
    }

    public FastJSONArray arrayField(String szKey)
    {
        return arrayField(szKey, null);
    }

    public FastJSONArray arrayField(String szKey, FastJSONArray oDefault)
    {
        Object oValue = value(szKey);
        if (oValue instanceof JSONArray)
            return new FastJSONArray((JSONArray) oValue);
        return oDefault;
    }

    public void set(String szKey, String szValue)
    {
        put(szKey, szValue);
    }

    public void set(String szKey, boolean bValue)
    {
        put(szKey, bValue);
    }

    public void set(String szKey, FastJSONObject oValue)
    {
        // A null wrapper is stored as JSON null.
        put(szKey, oValue == null ? null : oValue.m_oObject);
    }

    public void set(String szKey, FastJSONArray oValue)
    {
        put(szKey, oValue == null ? null : oValue.m_oArray);
    }

    private void put(String szKey, Object oValue)
    {
        try
        {
            // Storing JSONObject.NULL keeps the key present with a JSON null value instead of
            // leaving it out.
            m_oObject.put(szKey, oValue == null ? JSONObject.NULL : oValue);
        }
        catch (JSONException oException)
        {
            // The exception is turned into an unchecked one, so the setters need no throws clause.
            throw new IllegalArgumentException(oException);
        }
    }

    @Override
    public String toString()
    {
        return m_oObject.toString();
    }
}
