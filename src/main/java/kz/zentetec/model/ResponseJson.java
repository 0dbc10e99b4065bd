/*
 * Carries a status code, an optional message and a typed payload back to the page. Only code is
 * set when the object is built, so message and responseObject stay null until their setters are
 * called.
 */
package kz.zentetec.model;

/**
 * JSON reply to the page; its getters give the keys code, message and responseObject
 */
public class ResponseJson<T> {

    private String code;
    private String message;
    private T responseObject;

    public ResponseJson(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getResponseObject() {
        return responseObject;
    }

    public void setResponseObject(T responseObject) {
        this.responseObject = responseObject;
    }
}
