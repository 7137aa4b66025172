package unnamed;

/**
 * A guest of the social list, with the last conversation held with them (id -1 and an empty
 * title when there is none).
 */
public class SocialContact {
    private String id;
    private String name;
    private String avatar;
    private int conversationId;
    private String conversationTitle;

    public SocialContact(String id, String name, String avatar, int conversationId, String conversationTitle) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.conversationId = conversationId;
        this.conversationTitle = conversationTitle;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getConversationId() {
        return conversationId;
    }

    public String getConversationTitle() {
        return conversationTitle;
    }
}
