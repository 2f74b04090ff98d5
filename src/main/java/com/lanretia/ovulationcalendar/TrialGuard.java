/*
 * Decides whether the 15-day trial has run out by comparing now with a first-run time kept in its
 * own record store. isExpired reads that time; when none is found, it writes the current time and
 * reports not expired, and otherwise it counts whole elapsed days. The store is opened and closed
 * inside each read and write, so nothing stays open between calls.
 */
package com.lanretia.ovulationcalendar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Limits use to 15 days counted from the first run. The first-run time is stored as a long in
 * record 1 of the "lanretia-1-1" store.
 */
final class TrialGuard
{
    RecordStore store;
    /**
     * Appended to the about text by LanreTia.
     */
    static String trialMessage = "15 Day Trial Version\n";

    public TrialGuard()
    {
    }

    // ****************************
    // check expiration of trial version
    // **************************** 
    final boolean isExpired()
    {
        Calendar c = Calendar.getInstance();
        Date currentDate = c.getTime();
        Date firstRun = readFirstRunDate();
        if (firstRun == null)
        {
            writeFirstRunDate(currentDate);
        } else
        {
            long diff = currentDate.getTime() - firstRun.getTime();
            // Integer division truncates to whole days, so 14.9 days counts as 14 and stays within
            // the trial.
            int numDays = (int) (diff / (60 * 60 * 24 * 1000));

            if (numDays >= 15)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null both when the store is empty and when reading fails, so isExpired treats either
     * case as a first run.
     */
    private Date readFirstRunDate()
    {

        try
        {
            Date firstRunDate = null;
            byte[] bytes;
            ByteArrayInputStream bais;
            DataInputStream in;

            store = RecordStore.openRecordStore("lanretia-1-1", true);

            if (store.getNumRecords() > 0)
            {

                bytes = store.getRecord(1);
                bais = new ByteArrayInputStream(bytes);
                in = new DataInputStream(bais);
                firstRunDate = new Date(in.readLong());

            }

            store.closeRecordStore();
            return (firstRunDate);

        } catch (Exception e)
        {
            try
            {
                store.closeRecordStore();
            } catch (RecordStoreException db)
            {
            }
            return (null);
        }
    }

    /**
     * Adds a new record rather than setting one, so in an empty store it becomes record 1, which
     * readFirstRunDate reads; it returns false on a null date or any write error.
     */
    private boolean writeFirstRunDate(Date firstRun)
    {
        ByteArrayOutputStream baos;
        DataOutputStream out;
        byte[] bytes;
        long millis;

        try
        {

            millis = firstRun.getTime();

        } catch (Exception ex)
        {
            return (false);
        }

        baos = new ByteArrayOutputStream();
        out = new DataOutputStream(baos);

        try
        {
            out.writeLong(millis);
        } catch (IOException ioe)
        {
            return (false);
        }

        try
        {

            bytes = baos.toByteArray();

            store = RecordStore.openRecordStore("lanretia-1-1", true);

            store.addRecord(bytes, 0, bytes.length);

            store.closeRecordStore();
            return (true);
        } catch (RecordStoreException rse)
        {
            return (false);
        }
    }
}
