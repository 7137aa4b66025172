/*
 * Immutable holder of a login provider name; UserInfoDialog's subscriber starts that provider's
 * sign-in.
 */
package unnamed;

public class LoginRequestEvent {
    private String provider;

    public LoginRequestEvent(String provider){
        this.provider = provider;
    }

    public String getProvider(){
        return provider;
    }
}
