/*
 * Wraps a database FeedUser and answers stream-access questions from its role's permissions, each
 * holding a group, a regex for stream names, a priority, a level and a config id. fetchPermissions
 * must run first: it loads the permission set and writes the user's name into each pattern.
 * canAccess checks a stream against all of a group's patterns at once, while levelAccessTo and
 * getConfigIdFor take the matching permission with the lowest priority value.
 */
package almerix.lib.streamfinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import almerix.database.FeedUser;
import almerix.database.delivery.FeedRole;
import almerix.database.delivery.FeedStreamPermission;
import almerix.lib.streamfinder.internal.Utils;

import org.apache.commons.lang3.text.StrSubstitutor;

public class User {

    final FeedUser user;

    public User(FeedUser user) {
        this.user = user;
    }

    /**
     * UserRepository calls this before closing the entity manager, so the role's permissions are
     * loaded while that persistence context is still open.
     */
    public void fetchPermissions() {
        FeedRole role = user.getRole();
        if (role == null) {
            throw new UnsupportedOperationException(user.getUsername() + " is not a feed user");
        }
        // instantiate permissions
        role.getPermissions().size();
        // Writes the substituted patterns back into the permission objects, so they change for
        // anything else holding the same entities.
        subVariables();
    }

    void subVariables() {
        Map<String, String> values = new HashMap<>();
        // Quoted, so regex metacharacters in a username match only themselves.
        values.put("username", Pattern.quote(getUsername()));
        // With % as both delimiters, "%username%" is replaced; for user "a.b", the pattern
        // "feed-%username%" becomes "feed-\Qa.b\E", which matches only the literal name.
        StrSubstitutor subber = new StrSubstitutor(values, "%", "%");
        user.getRole().getPermissions().stream().forEach(permission -> {
            String resolvedStream = subber.replace(permission.getStream());
            permission.setStream(resolvedStream);
        });
    }

    public String getUsername() {
        return user.getUsername();
    }

    public boolean canAccess(byte group, String stream) {
        String groupName = Utils.serializeByte(group);
        return canAccess(groupName, stream);
    }

    public boolean canAccess(String group, String stream) {
        Stream<FeedStreamPermission> currentGroupPermissions = groupPermissionsFor(group);
        List<String> streams = currentGroupPermissions
                .map(FeedStreamPermission::getStream)
                .collect(Collectors.toList());

        // Example: patterns "a.*" and "b" give "^(a.*|b)$"; a group with no permissions gives
        // "^()$", which matches only an empty stream name.
        String groupStreamPatterns = "^(" + String.join("|", streams) + ")$";

        // Pattern.matches needs the whole stream name to match.
        return Pattern.matches(groupStreamPatterns, stream);
    }

    public int levelAccessTo(byte group, String stream) {
        String groupName = Utils.serializeByte(group);
        return levelAccessTo(groupName, stream);
    }

    public int levelAccessTo(String group, String stream) {
        FeedStreamPermission p = bestPermissionFor(group, stream);
        return p.getBestLevel();
    }

    public long getConfigIdFor(byte group, String stream) {
        String groupName = Utils.serializeByte(group);
        return getConfigIdFor(groupName, stream);
    }

    public long getConfigIdFor(String group, String stream) {
        FeedStreamPermission p = bestPermissionFor(group, stream);
        return p.getConfig_id();
    }

    FeedStreamPermission bestPermissionFor(String group, String stream) {
        Stream<FeedStreamPermission> currentGroupPermissions = groupPermissionsFor(group);
        // Keeps the patterns that match the whole stream name and sorts them by ascending
        // priority, so the smallest priority number wins.
        Optional<FeedStreamPermission> bestPermission = currentGroupPermissions
                .filter(permission -> Pattern.matches(permission.getStream(), stream))
                .sorted((p1, p2) -> Integer.compare(p1.getPriority(), p2.getPriority()))
                .findFirst();
        // Throws when no pattern matches, so levelAccessTo and getConfigIdFor throw for a stream
        // that canAccess would reject.
        return bestPermission.orElseThrow(() -> new IllegalStateException());
    }

    Stream<FeedStreamPermission> groupPermissionsFor(String group) {
        Stream<FeedStreamPermission> permissions = user.getRole().getPermissions().stream();
        // Group names match ignoring case; stream patterns stay case-sensitive.
        return permissions.filter(access ->
                access.getGroup().equalsIgnoreCase(group)
        );
    }
}
