/*
 * Wraps an org.json JSONArray with reads that never throw and with appends that store null as JSON
 * null. FastJSONObject builds these around the arrays it holds, and both share the same underlying
 * array.
 */
package it.aruba.adt.internal.json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Array JSON con accessi tipizzati che non lanciano eccezioni: un elemento mancante, null o di
 * un altro tipo restituisce il valore di default.
 */
public class FastJSONArray
{
    final JSONArray m_oArray;

    public FastJSONArray()
    {
        m_oArray = new JSONArray();
    }

    FastJSONArray(JSONArray oArray)
    {
        // The array is kept by reference, so appends made through this wrapper also change the
        // object it came from.
        m_oArray = oArray;
    }

    public int size()
    {
        return m_oArray.length();
    }

    public int count()
    {
        return m_oArray.length();
    }

    public FastJSONObject objectEntry(int nIndex)
    {
        return objectEntry(nIndex, null);
    }

    public FastJSONObject objectEntry(int nIndex, FastJSONObject oDefault)
    {
        // opt returns null for an index out of range, and that case falls through to the default.
        Object oValue = m_oArray.opt(nIndex);
        if (oValue instanceof JSONObject)
            return new FastJSONObject((JSONObject) oValue);
        return oDefault;
    }

    public String stringEntry(int nIndex, String szDefault)
    {
        Object oValue = m_oArray.opt(nIndex);
        if (oValue instanceof String)
            return (String) oValue;
        // Numbers and booleans are returned as their text, so 7 becomes "7".
        if (oValue instanceof Number || oValue instanceof Boolean)
            return oValue.toString();
        return szDefault;
    }

    public void add(String szValue)
    {
        m_oArray.put(szValue == null ? JSONObject.NULL : szValue);
    }

    public void add(FastJSONObject oValue)
    {
        m_oArray.put(oValue == null ? JSONObject.NULL : oValue.m_oObject);
    }

    @Override
    public String toString()
    {
        return m_oArray.toString();
    }
}
