package com.jalriro.dashboard.protocol;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalriro.dashboard.R;
import com.jalriro.dashboard.helpers.Const;

/**
 * Управляет отображением текущего значения тока тяговой аккумуляторной
 * батареи.
 * Значение приходит с идентификатором 'S' в десятых долях ампера.
 */
public class CurrentProtocolValue extends ProtocolValue {

    /**
     * These labels are static and are overwritten by every constructor call with that context's
     * strings.
     */
    private static String sStateCharging;

    private static String sStateDischarging;
    
    /** Текущее значение тока тягового аккумулятора. */
    private float mCurrentValue;

    /** Текущее значение тока тягового аккумулятора в отформатированном виде. */
    private String mCurrentFormattedValue;

    /** Обозначение текущего значения в виде изображения в отформатированном виде. */
    private String mImageFormattedValue;

    /** Текущий режим тягового аккумулятора (заряд или разряд). */
    private String mStateFormattedValue;

    /**
     * Создаёт объект.
     */
    public CurrentProtocolValue(Context context) {
        sStateCharging = context.getString(R.string.state_charging);
        sStateDischarging = context.getString(R.string.state_discharging);
        // Sets placeholders so initializeDatabaseValues has values before the first parse.
        reset();
    }

    /* (non-Javadoc)
     * @see com.jalriro.dashboard.protocol.ProtocolValue#checkIdentifier(char)
     */
    @Override
    public boolean checkIdentifier(char identifier) {
        return identifier == Const.Protocol.IDENTIFIER_CURRENT;
    }

    /**
     * Возвращает значение тока в отформатированном виде 
     * в амперах. Метод может быть использован для обновления
     * значения в UI.
     * @return Ток тягового аккумулятора.
     */
    private String getCurrentFormattedValue() {
        return mCurrentFormattedValue;
    }

    /**
     * Возвращает текущее значение тока тягового аккумулятора.
     * @return текущее значение тока тягового аккумулятора.
     */
    public float getCurrentValue() {
        return mCurrentValue;
    }

    /**
     * Возвращает обозначение текущего тока тягового аккумулятора 
     * в виде изображения. Метод может быть использован для обновления
     * значения в UI.
     * @return Изображение текущего значения.
     */
    private String getImageFormattedValue() {
        return mImageFormattedValue;
    }

    /**
     * Возвращает текущий режим тягового аккумулятора.
     * Метод может быть использован для обновления
     * значения в UI.
     * @return Режим работы тягового аккумулятора.
     */
    private String getStateFormattedValue() {
        return mStateFormattedValue;
    }

    @Override
    public void initializeDatabaseValues(SQLiteDatabase database) {
        initializeMainActivityValue(database, getCurrentFormattedValue(), Const.ValuesIds.CURRENT);
        initializeMainActivityValue(database, getStateFormattedValue(), Const.ValuesIds.CURRENT_STATE);
        initializeMainActivityValue(database, String.valueOf(getImageFormattedValue()), Const.ValuesIds.CURRENT_IMAGE);
    }

    @Override
    public void parse(String rawData) throws ProtocolException {
        super.parse(rawData);
        // The raw value is in tenths of an ampere, e.g. raw -153 gives -15.3 A.
        mCurrentValue = parseFloat(mRawData) / 10.0f;
        mCurrentFormattedValue = String.format("%.1f %s", mCurrentValue, Const.Unit.AMPERE);
        // Image index 0 means charging (positive current); 1 means discharging, and zero current
        // also counts as discharging. Index 3 is set only by reset, for no data.
        mImageFormattedValue = String.valueOf(mCurrentValue > 0.0f ? 0 : 1);
        // Zero current is labelled as discharging, the same as the image index.
        mStateFormattedValue = mCurrentValue > 0.0f ? sStateCharging : sStateDischarging;
    }

    @Override
    public void reset() {
        mCurrentValue = 0.0f;
        mCurrentFormattedValue = "-.- A";
        // 3 marks the no-data state, distinct from 0 and 1 produced by parse.
        mImageFormattedValue = String.valueOf(3);
        mStateFormattedValue = "";
    }

    @Override
    public void updateDatabaseValues(SQLiteDatabase database) {
        updateMainActivityValue(database, getCurrentFormattedValue(), Const.ValuesIds.CURRENT);
        updateMainActivityValue(database, getStateFormattedValue(), Const.ValuesIds.CURRENT_STATE);
        updateMainActivityValue(database, String.valueOf(getImageFormattedValue()), Const.ValuesIds.CURRENT_IMAGE);
    }

}
