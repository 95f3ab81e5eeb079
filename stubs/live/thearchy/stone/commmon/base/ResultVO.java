// Stand-in for the maker's unpublished common library: a result body with a code and a message.
package live.thearchy.stone.commmon.base;

public class ResultVO {
    private String code;
    private String message;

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
}
