/*
 * Mutable holder for a result string and a message, both null until set. The one-argument
 * constructor sets only the message.
 */
package kz.zentetec.model;

/**
 * Result wrapper for signing operations
 */
public class ResultWrapper {

    private String _result;
    private String _msg;

    public ResultWrapper() {
    }

    public ResultWrapper(String msg) {
        _msg = msg;
    }

    public void setResult(String result) {
        _result = result;
    }

    public String getResult() {
        return _result;
    }

    public void setMsg(String msg) {
        _msg = msg;
    }

    public String getMsg() {
        return _msg;
    }
}
