/*
 * Holds the success return code, "0000", which callers compare against getCode().
 */
package kd.imc.bdm.common.message.constant;

/**
 * 接口返回码
 */
public enum ErrorType {
    SUCCESS("0000");

    private final String code;

    ErrorType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
