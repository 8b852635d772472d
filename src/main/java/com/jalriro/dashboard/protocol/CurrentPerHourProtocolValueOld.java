package com.jalriro.dashboard.protocol;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.helpers.Const;

import java.util.Locale;

/**
 * Обеспечивает работу с израсходованным зарядом тяговой аккумуляторной батареи в А·ч.<br>
 * Значение приходит с идентификатором 'E' в десятых долях А·ч.
 */
public class CurrentPerHourProtocolValueOld extends CurrentPerHourProtocolValue {

    /** Израсходованный заряд батареи в А·ч. */
    private float mCurrentPerHour;

    /** Остаток заряда в процентах. */
    private float mPercent;

    /** Израсходованный заряд в отформатированном виде. */
    private String mCurrentPerHourFormatted;

    /** Текущее значение в процентах в отформатированном виде. */
    private String mPercentFormatted;

    /** Значение уровня заряда в процентах в отформатированном виде для смены фона на главном экране. */
    private String mPercentImageLevelFormatted;

    /**
     * Создаёт объект.
     */
    public CurrentPerHourProtocolValueOld(Context context) {
        super(context);
    }

    /* (non-Javadoc)
     * @see com.jalriro.dashboard.protocol.ProtocolValue#checkIdentifier(char)
     */
    @Override
    public boolean checkIdentifier(char identifier) {
        return identifier == Const.Protocol.IDENTIFIER_ENEGRY;
    }

    /**
     * Возвращает израсходованный заряд тягового аккумулятора
     * в А·ч. Значение не больше нуля.
     * @return израсходованный заряд тягового аккумулятора.
     */
    public float getCurrentPerHour() {
        return mCurrentPerHour;
    }

    /**
     * Возвращает значение израсходованного заряда аккумуляторной батареи
     * в А·ч в отформатированном виде. Метод может быть использован
     * для обновления значения в UI.
     * @return Израсходованный заряд в А·ч.
     */
    private String getCurrentPerHourFormattedValue() {
        return mCurrentPerHourFormatted;
    }
    
    /**
     * Возвращает значение остатка заряда аккумуляторной батареи
     * в процентах, преобразованное для установки соответствующего уровня
     * изображения на фоне панели.
     * @return Остаток заряда в процентах.
     */
    private String getImageLevelFormattedValue() {
        return mPercentImageLevelFormatted;
    }

    /**
     * Возвращает значение остатка заряда батареи в процентах 
     * в отформатированном виде. Метод может быть использован для обновления
     * значения в UI.
     * @return Остаток заряда.
     */
    private String getPercentFormattedValue() {
        return mPercentFormatted;
    }

    @Override
    public String getRawRemainingCurrentPerHour() {
        // Consumed charge in tenths of A·h as a sign and four digits, truncated toward zero, e.g.
        // -2.57 A·h gives -25 and "-0025". Values beyond ±999.9 A·h simply add digits.
        return String.format(Locale.US, "%c%+05d", Const.Protocol.IDENTIFIER_CURRENT_PER_HOUR, (int) (mCurrentPerHour * 10));
    }

    @Override
    public float getRemainingCurrentPerHour() {
        return mCurrentPerHour;
    }

    @Override
    public void initializeDatabaseValues(SQLiteDatabase database) {
        initializeMainActivityValue(database, getCurrentPerHourFormattedValue(), Const.ValuesIds.CURRENT_PER_HOUR);
        initializeMainActivityValue(database, getImageLevelFormattedValue(), Const.ValuesIds.BATTERY_IMAGE);
        initializeMainActivityValue(database, getPercentFormattedValue(), Const.ValuesIds.BATTERY_PERCENT);
    }

    @Override
    public synchronized void parse(String rawData) throws ProtocolException {
        mRawData = rawData;
        // The raw value is in tenths of A·h, e.g. raw -125 gives -12.5 A·h.
        mCurrentPerHour = parseFloat(mRawData) / 10.0f;
        // At maximum cell voltage a negative reading is stored as the new zero point. Later
        // readings are shifted by it, so a full battery shows 0 consumed.
        if (CellVoltageProtocolValue.isMaxVoltage()&&(mCurrentPerHour<0)) {
            App.getSettings().setAhDelta(mCurrentPerHour);
        }
        float currAhDelta = App.getSettings().getAhDelta();
        // With a delta of -12.5 A·h, a raw reading of -15.0 becomes -2.5 A·h.
        mCurrentPerHour -=  currAhDelta;
        // Clamped so consumed charge is never positive, matching the getter's contract.
        if (mCurrentPerHour > 0){
            mCurrentPerHour = 0;
        }
        // Capacity 100 A·h and -2.5 A·h consumed give 97.5 %. The result is then clamped to
        // 0..100.
        mPercent = (this.getBatteryCapacity() + mCurrentPerHour) * 100.0f / this.getBatteryCapacity();
        if (mPercent > 100){
            mPercent = 100;
         } else if (mPercent < 0) {
            mPercent = 0;
        }
        // Display strings use the default locale, unlike the Locale.US raw string.
        mCurrentPerHourFormatted = String.format("%.1f %s", mCurrentPerHour, Const.Unit.AMPERE_HOUR);
        mPercentFormatted = String.format(" %.0f %s", mPercent, Const.Unit.PERCENT);
        mPercentImageLevelFormatted = String.format("%.0f", mPercent);
    }

    @Override
    public void reset() {
        // Only the display strings are reset; mCurrentPerHour and mPercent keep their last values.
        mPercentFormatted = "-- %";
        mPercentImageLevelFormatted = "0";
        mCurrentPerHourFormatted = "-.- Ah";
    }

    @Override
    public void updateDatabaseValues(SQLiteDatabase database) {
        updateMainActivityValue(database, getCurrentPerHourFormattedValue(), Const.ValuesIds.CURRENT_PER_HOUR);
        updateMainActivityValue(database, getImageLevelFormattedValue(), Const.ValuesIds.BATTERY_IMAGE);
        updateMainActivityValue(database, getPercentFormattedValue(), Const.ValuesIds.BATTERY_PERCENT);
        ContentValues values = new ContentValues();
        // The chart stores the magnitude, so consumed charge is plotted as a positive number.
        values.put("value", Math.abs(mCurrentPerHour));
        values.put("timelong", System.currentTimeMillis());
        database.insert("chart_current_per_hour", null, values);
    }
}
