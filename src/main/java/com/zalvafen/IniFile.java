package com.zalvafen;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * IniFile - именованный список строк, хранимый между запусками в
 * хранилище записей (RMS), по одному хранилищу на имя и по одной записи
 * на строку. Таблица хранится строками "ключ=значение".
 */
public class IniFile
{
    private String name;

    public IniFile(String name)
    {
        this.name = name;
    }

    /**
     * Чтение строк.
     * @return строки по порядку записи или null, если хранилища нет.
     */
    public String[] readStrings()
    {
        String result[] = null;
        try
        {
            // false: a missing store throws instead of being created, which ends in null below.
            RecordStore store = RecordStore.openRecordStore(name, false);
            result = new String[store.getNumRecords()];
            // Записи создаются заново при каждой записи, поэтому их номера идут с 1 подряд.
            for (int i = 0; i < result.length; i++)
            {
                // Запись пустой строки не содержит данных, и getRecord возвращает null.
                byte data[] = store.getRecord(i + 1);
                result[i] = data == null ? "" : new String(data, "UTF-8");
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // Any failure part way gives null rather than the strings read so far.
            result = null;
        }
        return result;
    }

    /**
     * Запись строк взамен хранившихся.
     */
    public void writeStrings(String strings[])
    {
        // Dropping the old store first makes record ids restart at 1, which readStrings relies on;
        // a missing store is ignored.
        delete(name);
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            for (int i = 0; i < strings.length; i++)
            {
                byte data[] = strings[i].getBytes("UTF-8");
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Чтение таблицы.
     * @return таблица (пустая, если ничего не хранится).
     */
    public Hashtable readTable()
    {
        Hashtable table = new Hashtable();
        String strings[] = readStrings();
        if (strings != null)
            for (int i = 0; i < strings.length; i++)
            {
                // Splits at the first '=', so keys cannot hold '=' but values can: "a=b=c" gives
                // key "a", value "b=c". Strings without '=' are skipped.
                int p = strings[i].indexOf('=');
                if (p != -1)
                    table.put(strings[i].substring(0, p), strings[i].substring(p + 1));
            }
        return table;
    }

    public void writeTable(Hashtable table)
    {
        // Keys and values are written as their toString, in the table's enumeration order, not in
        // insertion order.
        String strings[] = new String[table.size()];
        int i = 0;
        for (Enumeration keys = table.keys(); keys.hasMoreElements(); i++)
        {
            Object key = keys.nextElement();
            strings[i] = key + "=" + table.get(key);
        }
        writeStrings(strings);
    }

    /**
     * Имена всех хранилищ (null, если их нет).
     */
    public static String[] list()
    {
        return RecordStore.listRecordStores();
    }

    public static void delete(String name)
    {
        try
        {
            // Failures are dropped, including a store that does not exist.
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreException e)
        {
        }
    }
}
