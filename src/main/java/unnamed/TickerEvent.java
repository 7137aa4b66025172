/*
 * EventBus message carrying the text to show in the ticker.
 */
package unnamed;

public class TickerEvent {
    private String message;

    public String getMessage(){
        return message;
    }

    public TickerEvent(String msg){
        this.message = msg;
    }
}
