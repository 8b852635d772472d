package com.jalriro.dashboard.protocol;

/**
 * Исключение с сообщением о получении некорректных данных.
 */
public class ProtocolException extends Exception {

    /** Уникальный номер версии, необходим для исключений. */
    private static final long serialVersionUID = -6347731531121701853L;

    /**
     * Создаёт объект.
     * @param detailMessage String
     */
    public ProtocolException(String detailMessage) {
        super(detailMessage);
    }

}
