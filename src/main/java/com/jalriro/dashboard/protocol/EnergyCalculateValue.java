package com.jalriro.dashboard.protocol;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.jalriro.dashboard.app.App;
import com.jalriro.dashboard.helpers.Const;

/**
 * Предоставляет методы для расчёта расхода энергии тяговой аккумуляторной батареи.
 * <p>
 * Для расчёта необходимы конкретные экземпляры {@code CurrentPerHourProtocolValue}
 * и {@code CellVoltageProtocolValue}, которые передаются через конструктор.
 * </p>
 * @see CurrentPerHourProtocolValue
 * @see CellVoltageProtocolValue
 */
public class EnergyCalculateValue extends CalculateValue {

    /** Коэффициент эффективности зарядки. */
    private static float sChargingEfficiencyCoeff;

    /**
     * Устанавливает коэффициент эффективности зарядки аккумуляторной батареи.<br>
     * Коэффициент следует задавать в процентах.
     * @param charginEfficiency int
     */
    public static void setChargingEfficiency(int charginEfficiency) {
        // Percent becomes a fraction, e.g. 90 gives 0.9. A value of 0 makes caclulate divide by
        // zero.
        sChargingEfficiencyCoeff = charginEfficiency / 100.0f;
    }

    /** Общая текущая энергия, запасённая в тяговом аккумуляторе. */
    private static float sEnergyCurrent;

    /** Общая энергия в начале отсчёта расхода. */
    private static float sEnergyStart;

    /** Объект класса {@code CurrentPerHourProtocolValue}. */
    private CurrentPerHourProtocolValue mCurrentPerHourProtocolValue;

    /** Объект класса {@code CellVoltageProtocolValue}. */
    private CellVoltageProtocolValue mCellVoltageProtocolValue;

    /** Расход энергии с некоторой точки. */
    private float mValue;

    /** Значение расхода энергии в отформатированном виде. */
    private String mValueFormatted;

    /**
     * Создаёт объект.
     * @param currentPerHourProtocolValue CurrentPerHourProtocolValue
     * @param cellVoltageProtocolValue CellVoltageProtocolValue
     */
    public EnergyCalculateValue(
            Context context,
            CurrentPerHourProtocolValue currentPerHourProtocolValue,
            CellVoltageProtocolValue cellVoltageProtocolValue) {
        mCurrentPerHourProtocolValue = currentPerHourProtocolValue;
        mCellVoltageProtocolValue = cellVoltageProtocolValue;
        setChargingEfficiency(App.getSettings().getChargingEfficiency());
        // The start point is static, so every new instance resets it for all instances.
        sEnergyStart = 0.0f;
        reset();
    }

    @Override
    public synchronized void caclulate() {
        // A·h times volts divided by 1000 gives kWh, e.g. -10 A·h × 350 V = -3.5 kWh.
        sEnergyCurrent = mCurrentPerHourProtocolValue.getRemainingCurrentPerHour() *
                mCellVoltageProtocolValue.getSumValue() / 1000.0f;
        // Energy since the start point, divided by the efficiency. Example: (-3.5 − -1.0) / 0.9 ≈
        // -2.8 kWh.
        mValue = (sEnergyCurrent - sEnergyStart) / sChargingEfficiencyCoeff;
        mValueFormatted = String.format("%.1f %s", mValue, Const.Unit.KILOWATT_PER_HOUR);
    }

    /**
     * Возвращает отформатированное значение расхода энергии.
     * @return Отформатированное значение расхода энергии.
     */
    private String getFormattedValue() {
        return mValueFormatted;
    }

    @Override
    public void initializeDatabaseValues(SQLiteDatabase database) {
        initializeMainActivityValue(database, getFormattedValue(), Const.ValuesIds.ENERGY_VALUE);
    }

    @Override
    public void reset() {
        // Only the display string is reset; mValue stays.
        mValueFormatted = "- kWh";
    }

    @Override
    public void updateDatabaseValues(SQLiteDatabase database) {
        updateMainActivityValue(database, getFormattedValue(), Const.ValuesIds.ENERGY_VALUE);
    }

    /**
     * Сбрасывает показания расходуемой мощности батареи,
     * создаёт новую точку отсчёта.
     */
    public static synchronized void resetValue() {
        // Takes the last calculated energy as the new start. Before any calculation it is 0.
        sEnergyStart = sEnergyCurrent;
    }

}
