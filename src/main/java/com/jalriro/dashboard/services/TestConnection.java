/*
 * Simulates a dashboard device by producing random protocol lines instead of talking to hardware.
 * open() builds the field generators and marks the connection connected. Each read() waits about a
 * second, builds one line of semicolon-terminated fields ending in CRLF, and hands it out across
 * as many calls as the caller's buffer size requires. write() only logs what it receives.
 */
package com.jalriro.dashboard.services;

import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.app.AppProperties;
import com.jalriro.dashboard.helpers.LogHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TestConnection
    implements DashboardConnection
{
    private boolean mConntected;
    /**
     * Line currently being handed out; null means the next read must wait and generate a fresh
     * one.
     */
    private byte [] mGeneratedProtocolLine;
    private List<RandomSingleProtocolValue> mValues;
    /**
     * Offset of the next unread byte in mGeneratedProtocolLine, so a line larger than the caller's
     * buffer continues on the next read.
     */
    private int mStartPosition;

    public TestConnection()
    {
        mConntected = false;
    }

    @Override public String getType() { return "Test"; }
    @Override public void close() { mConntected = false; }
    @Override public boolean isAlive() { return true; }
    @Override public boolean isConnected() { return mConntected; }

    @Override
    public void open() throws Exception
    {
        mValues = new ArrayList<RandomSingleProtocolValue>();
        // The current range depends on the mode: Old gives -1000 to 999, otherwise -500 to 499,
        // since the upper bound is exclusive in generateValue.
        int currentValue = App.getProperties().getCurrentPerHourMode() == AppProperties.CurrentPerHourMode.Old ? 1000 : 500;
        mValues.add(new RandomSingleProtocolValue('E', -currentValue, currentValue, "%+05d"));
        mValues.add(new RandomSingleProtocolValue('S', -1000, 1000, "%+05d"));
        // Min and max counts are equal, so each line carries exactly ten T values, each from -20
        // to 39.
        mValues.add(new RandomMultiProtocolValue('T', 10, 10, -20, 40, "%02d"));
        mValues.add(new RandomMultiProtocolValue('Z', 10, 10, 280, 500, "%03d"));

        mConntected = true;
    }

    private byte [] generateProtocolLine()
    {
        StringBuilder builder = new StringBuilder();
        for (RandomSingleProtocolValue value : mValues)
        {
            builder.append(value.generateData()).append(";");
        }

        builder.append("\r\n");

        byte [] result;

        try
        {
            // Every generated character is ASCII, so the bytes match the characters one to one.
            result = builder.toString().getBytes("US-ASCII");
        }
        catch (UnsupportedEncodingException e)
        {
            LogHelper.e(getClass(), e);
            // On failure the line is empty, so read copies nothing and returns 0.
            result = new byte[0];
        }

        return result;
    }

    @Override
    public int read(byte[] buffer) throws IOException
    {
        if (mGeneratedProtocolLine == null)
        {
            // Paces output to about one line per second; an interrupt returns 0 bytes without
            // building a line, and stays set so that the reading thread stops.
            try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return 0; }
            mGeneratedProtocolLine = generateProtocolLine();
            mStartPosition = 0;
        }

        // With a 4-byte buffer and a 10-byte line, three reads return 4, 4 and 2 bytes.
        int copyLen = Math.min(buffer.length, mGeneratedProtocolLine.length - mStartPosition);
        System.arraycopy(mGeneratedProtocolLine, mStartPosition, buffer, 0, copyLen);
        mStartPosition += copyLen;

        // Clearing the line here makes the next read pause and build a new line; a zero-length
        // buffer never advances, so it keeps returning 0.
        if (mStartPosition == mGeneratedProtocolLine.length)
            mGeneratedProtocolLine = null;

        return copyLen;
    }

    @Override
    public void write(byte[] buffer) throws IOException
    {
        LogHelper.d(getClass(), "Write data:" + new String(buffer));
    }

    /**
     * Produces one field: the identifier followed by a random value formatted with mFormat.
     */
    private static class RandomSingleProtocolValue
    {
        protected final char mIdentifier;
        protected int mMinValue;
        protected int mDelta;
        protected String mFormat;

        protected final static Random sRandom = new Random();

        public RandomSingleProtocolValue(char identifier, int minValue, int maxValue, String format)
        {
            mIdentifier = identifier;
            mMinValue = minValue;
            mDelta = maxValue - minValue;
            mFormat = format;
        }

        public String generateData() {
            return mIdentifier + (generateValue());
        }

        protected String generateValue() {
            // nextFloat is below 1, so val ranges from mMinValue up to one less than the max. For
            // example, S gives -1000 to 999, and "%+05d" renders 42 as "+0042".
            int val = mMinValue + ((int) (sRandom.nextFloat() * mDelta));
            return String.format(mFormat, val);
        }
    }

    private static class RandomMultiProtocolValue extends RandomSingleProtocolValue
    {
        private int mMinCount;
        private int mDeltaCount;

        public RandomMultiProtocolValue(char identifier, int minCount, int maxCount, int minValue, int maxValue, String format)
        {
            super(identifier, minValue, maxValue, format);
            mMinCount = minCount;
            mDeltaCount = maxCount - minCount;
        }

        /**
         * The count range is count to count+1 exclusive, so this always yields exactly count
         * values.
         */
        public RandomMultiProtocolValue(char identifier, int count, int minValue, int maxValue, String format)
        {
            this(identifier, count, count + 1, minValue, maxValue, format);
        }

        @Override
        public String generateData()
        {
            StringBuilder result = new StringBuilder();
            int count = mMinCount + ((int) (sRandom.nextFloat() * mDeltaCount));

            result.append(mIdentifier);
            for (int i = 0; i < count; ++i)
            {
                // Length 1 means only the identifier has been written, so the comma goes between
                // values only, as in "T07,-5,12".
                if (result.length() > 1)
                    result.append(",");
                result.append(generateValue());
            }

            return result.toString();
        }
    }
}
