package com.jalriro.dashboard.protocol;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalriro.dashboard.helpers.Const;

import java.util.Locale;

/**
 * Предоставляет методы для расчёта текущей мощности тяговой аккумуляторной батареи.
 * <p>
 * Для расчёта необходимы конкретные экземпляры {@code CurrentProtocolValue}
 * и {@code CellVoltageProtocolValue}, которые передаются через конструктор.
 * </p>
 * @see CurrentProtocolValue
 * @see CellVoltageProtocolValue
 */
public class KiloWattValue extends CalculateValue {

    private static float sKiloWatt;

    /** Объект класса {@code CurrentProtocolValue}. */
    private CurrentProtocolValue mCurrentProtocolValue;

    /** Объект класса {@code CellVoltageProtocolValue}. */
    private CellVoltageProtocolValue mCellVoltageProtocolValue;

    /** Текущая мощность в ваттах. */
    private float mValue;

    /** Значение мощности в отформатированном виде. */
    private String mValueFormatted;

    /**
     * Создаёт объект.
     * @param cellVoltageProtocolValue CellVoltageProtocolValue
     * @param currentProtocolValue CurrentProtocolValue
     */
    public KiloWattValue(
            Context context,
            CellVoltageProtocolValue cellVoltageProtocolValue,
            CurrentProtocolValue currentProtocolValue) {
        mCellVoltageProtocolValue = cellVoltageProtocolValue;
        mCurrentProtocolValue = currentProtocolValue;
        reset();
    }

    @Override
    public void caclulate() {
        // Volts times amperes gives watts, e.g. 350 V × -20 A = -7000 W, shown as "-7.0 kW".
        mValue = mCellVoltageProtocolValue.getSumValue()
                * mCurrentProtocolValue.getCurrentValue();
        // The bounds are strict, so exactly ±1000 W is still shown in watts.
        if ((mValue > 1000.0f)||(mValue < -1000.0f)) {
            mValueFormatted = String.format("%.1f %s", mValue/1000.0f, Const.Unit.KILOWATT);
        } else {
            mValueFormatted = String.format("%.1f %s", mValue, Const.Unit.WATT);
        }
    }

    /**
     * Возвращает отформатированное значение мощности.
     * @return Отформатированное значение мощности.
     */
    private String getFormattedValue() {
        return mValueFormatted;
    }

    public String getRawValue() {
            // Whole watts, truncated toward zero, with sign and at least four digits, e.g. -7000
            // gives "-7000".
            return String.format(Locale.US, "%c%+05d", Const.Protocol.IDENTIFIER_KILO_WATT, (int) mValue);
    }

    @Override
    public void initializeDatabaseValues(SQLiteDatabase database) {
        initializeMainActivityValue(database, getFormattedValue(), Const.ValuesIds.KILO_WATT);
    }

    @Override
    public void reset() {
        mValueFormatted = "-- kW";
    }

    @Override
    public void updateDatabaseValues(SQLiteDatabase database) {
        updateMainActivityValue(database, getFormattedValue(), Const.ValuesIds.KILO_WATT);
    }

}
