/*
 * Base for values read from protocol elements: a subclass claims an element through
 * checkIdentifier, parse stores the element's raw text, and the helpers turn that text into
 * numbers.
 */
package com.jalriro.dashboard.protocol;

import android.text.TextUtils;

import com.jalriro.dashboard.helpers.Const;

public abstract class ProtocolValue extends DatabaseValue {
    protected String mRawData;

    public abstract boolean checkIdentifier(char id);

    public void parse(String line) throws ProtocolException {
        mRawData = line;
    }

    protected float parseFloat(String value) throws ProtocolException {
        float result;

        // Empty text counts as 0. All whitespace is removed before parsing, so " 1 2.5" reads as
        // 12.5, and text that still fails becomes a ProtocolException naming the subclass.
        if (TextUtils.isEmpty(value)) {
            result = 0.0f;
        } else {
            try {
                result = Float.valueOf(value.replaceAll("\\s+",""));
            } catch (NumberFormatException e) {
                throw new ProtocolException(getClass().getSimpleName() + ": can't format raw data to float:" + value);
            }
        }

        return result;
    }

    protected float[] parseFloats(String value) throws ProtocolException {
        String[] strings = value.split(Const.Protocol.VALUE_SEPARATOR);
        float[] values = new float[strings.length];
        for (int i = 0; i < strings.length; i++)
            values[i] = parseFloat(strings[i]);

        return values;
    }
}
