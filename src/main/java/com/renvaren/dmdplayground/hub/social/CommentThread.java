/*
 * Holds one comment thread on the client: top-level comments each carrying their replies, the
 * rating aggregate, the paging cursor, and the ids whose reply lists start collapsed. Server pages
 * are parsed through Comment.fromJson and merged by applyCommentsPage. Local writes then patch the
 * same state through addComment, removeComment, updateComment and setCommentLike. These find
 * comments by id and keep commentCount and the rating aggregate in step without a reload. Lookups
 * by id scan top-level comments and their direct replies only.
 */
package com.renvaren.dmdplayground.hub.social;

import com.renvaren.dmdplayground.ResourceIds2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client-side model for a comment thread. Comments carry a parent_id and
 * root_id; replies are nested under their top-level comment.
 */
public final class CommentThread {

    public final String threadId;
    public final String entityId;

    /**
     * Top-level comments in display order; local inserts follow sortOrder, server pages keep the
     * order they arrived in.
     */
    public final List<Comment> comments = new ArrayList<>();
    /** thread sort: "newest" (default) or "oldest". */
    public String sortOrder = "newest";

    /**
     * One comment as parsed from JSON; replies holds its child comments, and the permission and
     * state flags come straight from the server.
     */
    public static final class Comment {
        public String id = "";
        public String parentId;
        public String rootId;
        public int depth;
        public String userId;
        public String userName = "";
        public String avatarUrl;
        public String replyToId;
        public String replyToName;
        public String content = "";
        public final List<String> images = new ArrayList<>();
        public int rating;
        public int likeCount;
        public boolean liked;
        public int replyCount;
        public boolean deleted;
        public boolean edited;
        public long timestamp;
        public boolean own;
        public boolean canEdit;
        public boolean canDelete;
        public boolean canReply;
        public final List<Comment> replies = new ArrayList<>();

        /**
         * Null input gives an empty comment whose id is "", which applyCommentsPage and addComment
         * skip. Optional strings become null when absent, JSON null or empty. Avatar and image
         * paths are made absolute and dropped when they resolve to null.
         */
        public static Comment fromJson(JSONObject o) {
            Comment c = new Comment();
            if (o == null) return c;
            c.id = o.optString("id", "");
            c.parentId = getOptString(o, "parent_id");
            c.rootId = getOptString(o, "root_id");
            c.depth = o.optInt("depth", 0);
            JSONObject user = o.optJSONObject("user");
            if (user != null) {
                c.userId = user.optString("id", "");
                c.userName = user.optString("name", "");
                c.avatarUrl = toAbsoluteUrl(getOptString(user, "avatar"));
            }
            JSONObject replyTo = o.optJSONObject("reply_to");
            if (replyTo != null) {
                c.replyToId = getOptString(replyTo, "id");
                c.replyToName = getOptString(replyTo, "name");
            }
            c.content = o.optString("content", "");
            // optString can turn a JSON null into the text "null", so an explicit null content is
            // reset to empty.
            if (o.isNull("content")) c.content = "";
            JSONArray imgs = o.optJSONArray("images");
            if (imgs != null) {
                for (int i = 0; i < imgs.length(); i++) {
                    String u = toAbsoluteUrl(imgs.optString(i, ""));
                    if (u != null) c.images.add(u);
                }
            }
            // Rating is clamped to 0..5; a null rating counts as 0.
            c.rating = o.isNull("rating") ? 0 : Math.max(0, Math.min(5, o.optInt("rating", 0)));
            // Negative counts from the server are floored to 0.
            c.likeCount = Math.max(0, o.optInt("like_count", 0));
            c.liked = o.optBoolean("liked", false);
            c.replyCount = Math.max(0, o.optInt("reply_count", 0));
            c.deleted = o.optBoolean("deleted", false);
            c.edited = o.optBoolean("edited", false);
            // ts is preferred; a missing or non-positive value falls back to parsing created_at
            // with SocialPost.parseDate.
            c.timestamp = o.optLong("ts", 0);
            if (c.timestamp <= 0) {
                c.timestamp = SocialPost.parseDate(o.optString("created_at", ""));
            }
            c.own = o.optBoolean("is_own", false);
            c.canEdit = o.optBoolean("can_edit", false);
            c.canDelete = o.optBoolean("can_delete", false);
            c.canReply = o.optBoolean("can_reply", false);
            // Replies are parsed recursively by the same rules, so each may carry its own replies
            // list.
            JSONArray replies = o.optJSONArray("replies");
            if (replies != null) {
                for (int i = 0; i < replies.length(); i++) {
                    JSONObject r = replies.optJSONObject(i);
                    if (r != null) c.replies.add(fromJson(r));
                }
            }
            return c;
        }

        /** True when this is a top-level comment (has no root). */
        public boolean isTopLevel() {
            return rootId == null || rootId.isEmpty();
        }

        /** Number of replies that are NOT removed. */
        public int countActiveReplies() {
            int n = 0;
            for (Comment r : replies) if (!r.deleted) n++;
            return n;
        }

        /** True when this comment renders as a "Removed" placeholder. */
        public boolean isRemoved() {
            // A comment parsed without a user object has a null userId and so also counts as
            // removed.
            return deleted || userId == null;
        }
    }

    /** Number of ratings in the aggregate. */
    public int ratingCount;
    /** Sum of all ratings in the aggregate. */
    public int ratingTotal;
    /** Average rating (0.0 when absent). */
    public double averageRating;
    /** Id of the caller's own rated comment, or null if they haven't rated yet. */
    public String myRatingId;
    /**
     * The caller's own rating value, 0 when they have none.
     */
    public int myRating;
    public boolean rated;
    /** True once a page has been applied. */
    public boolean loaded;
    public boolean canComment;
    /**
     * hasMore and nextBefore come from the last applied page; nextBefore is null when absent or
     * empty.
     */
    public boolean hasMore;
    public String nextBefore;
    /**
     * Server total from the last page, then moved by local adds and removes.
     */
    public int commentCount;
    /**
     * Ids of top-level comments whose reply lists are collapsed; filled by applyCommentsPage and
     * addComment, trimmed by removeComment.
     */
    public final Set<String> collapsedIds = new HashSet<>();

    public CommentThread(String threadId, String entityId) {
        this.threadId = threadId;
        this.entityId = entityId;
    }

    /**
     * Same result as optNonEmptyString.
     */
    public static String getOptString(JSONObject o, String key) {
        return optNonEmptyString(o, key);
    }

    /**
     * Returns null for a null object, a missing key, a JSON null or an empty value; otherwise
     * returns the value as a string.
     */
    public static String optNonEmptyString(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) return null;
        String val = o.optString(key, "");
        return val.isEmpty() ? null : val;
    }

    public static String toAbsoluteUrl(String url) {
        if (url == null || url.isEmpty() || "null".equals(url)) return null;
        // Protocol-relative URLs (//host/path) get the https scheme.
        if (url.startsWith("//")) return "https:" + url;
        // Ensure server-relative URLs are absolute.
        if (url.startsWith("/")) return "https://social.example" + url;
        return url;
    }

    /** String resource describing a server error code. */
    public static int errorStringRes(String code) {
        // A null or unknown code maps to the generic message; "bad_parent" and "not_found" share
        // the not-found text.
        if (code == null) return ResourceIds2.error_generic;
        switch (code) {
            case "rate_limited":
                return ResourceIds2.error_rate_limited;
            case "bad_parent":
                return ResourceIds2.error_not_found;
            case "banned":
                return ResourceIds2.error_banned;
            case "closed":
                return ResourceIds2.error_closed;
            case "already_rated":
                return ResourceIds2.error_already_rated;
            case "too_long":
                return ResourceIds2.error_too_long;
            case "signin":
                return ResourceIds2.error_signin;
            case "empty":
                return ResourceIds2.error_empty;
            case "slow_down":
                return ResourceIds2.error_slow_down;
            case "forbidden":
                return ResourceIds2.error_forbidden;
            case "not_found":
                return ResourceIds2.error_not_found;
            case "network":
                return ResourceIds2.error_network;
            case "rating_not_allowed":
                return ResourceIds2.error_rating_not_allowed;
            default:
                return ResourceIds2.error_generic;
        }
    }

    /** Apply a page of comments from the server; appends when {@code append} is set. */
    public void applyCommentsPage(JSONObject data, boolean append) {
        // A non-append call replaces the list, so the dedupe set starts empty and only ids inside
        // this page are deduplicated.
        if (!append) comments.clear();
        Set<String> existingIds = new HashSet<>();
        // When appending, seed the dedupe set with ids already in the thread.
        if (append) {
            for (Comment c : comments) existingIds.add(c.id);
        }
        JSONArray list = data.optJSONArray("comments");
        List<Comment> added = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i);
                if (o == null) continue;
                Comment c = Comment.fromJson(o);
                // Comments without an id, or whose id is already present or was seen earlier in
                // the page, are dropped; the first copy wins.
                if (c.id.isEmpty() || existingIds.contains(c.id)) continue;
                existingIds.add(c.id);
                added.add(c);
            }
        }
        comments.addAll(added);
        // count defaults to the list size after merging; e.g. two existing plus three new and no
        // count gives 5. Negative values become 0.
        commentCount = Math.max(0, data.optInt("count", comments.size()));
        JSONObject rating = data.optJSONObject("rating");
        if (rating != null) {
            averageRating = rating.optDouble("average", 0.0);
            // E.g. average 4.5 with count 3 and no total gives round(13.5) = 14.
            ratingCount = rating.optInt("count", 0);
            // Without 'total', derive it from round(average*count).
            ratingTotal = rating.optInt("total", (int) Math.round(averageRating * ratingCount));
        } else {
            averageRating = 0; ratingCount = 0; ratingTotal = 0;
        }
        JSONObject myRating = data.optJSONObject("my_rating");
        // A page without my_rating clears the caller's rating id and value.
        myRatingId = myRating != null ? optNonEmptyString(myRating, "id") : null;
        this.myRating = myRating != null ? myRating.optInt("rating", 0) : 0;
        canComment = data.optBoolean("can_comment", false);
        rated = data.optBoolean("rated", false);
        hasMore = data.optBoolean("has_more", false);
        nextBefore = optNonEmptyString(data, "next_before");
        loaded = true;
        // Threads with one or two replies start in this set.
        for (Comment c : added) {
            // Only comments added by this page are checked, so ids collapsed earlier stay; one or
            // two replies collapse, while 0 or 3 and more do not.
            if (!c.replies.isEmpty() && c.replies.size() <= 2) {
                collapsedIds.add(c.id);
            }
        }
    }

    /**
     * Adjust the local rating aggregate after the user adds/updates/removes
     * their own rating. Average and count are derived from the total so all
     * three fields stay in sync.
     */
    public final void adjustRatingTotal(int delta, boolean absolute) {
        // absolute true subtracts delta from the total and one from the count; false adds them;
        // both are floored at 0. The average keeps one decimal: total 14 over count 3 gives
        // round(46.67)/10 = 4.7.
        ratingTotal = Math.max(0, ratingTotal + (absolute ? -delta : delta));
        ratingCount = Math.max(0, ratingCount + (absolute ? -1 : 1));
        averageRating = ratingCount > 0
                ? Math.round(ratingTotal * 10.0 / ratingCount) / 10.0
                : 0.0;
    }

    // ── tree mutation after a local write ─────────────────────────────

    public Comment findComment(String id) {
        // Scans top-level comments and their direct replies in list order and returns the first
        // match; a null id returns null.
        if (id == null) return null;
        for (Comment c : comments) {
            if (id.equals(c.id)) return c;
            for (Comment r : c.replies) {
                if (id.equals(r.id)) return r;
            }
        }
        return null;
    }

    /** Add a freshly-created comment locally; returns the parent thread id. */
    public String addComment(Comment c) {
        // Returns null when the comment has no id or its rootId is not found.
        if (c == null || c.id.isEmpty()) return null;
        if (!c.isTopLevel()) {
            Comment parent = findComment(c.rootId);
            if (parent == null) return null;
            // Counts rise only for a new id, but the parent is marked collapsed either way.
            if (findComment(c.id) == null) {
                parent.replies.add(c);
                parent.replyCount++;
                commentCount++;
            }
            collapsedIds.add(parent.id);
            return parent.id;
        }
        // Top-level comments go by sortOrder, and a repeated id changes nothing.
        if (findComment(c.id) == null) {
            // Newest-first threads insert at the top; oldest-first
            // threads append at the bottom instead.
            if ("oldest".equals(sortOrder)) {
                comments.add(c);
            } else {
                comments.add(0, c);
            }
            commentCount++;
            // A rated top-level comment is taken as the caller's rating and folded into the
            // aggregate; e.g. total 14 over 3 plus a 5 gives 19 over 4, average round(47.5)/10 =
            // 4.8.
            if (c.rating > 0) {
                myRatingId = c.id;
                myRating = c.rating;
                adjustRatingTotal(c.rating, false);
            }
        }
        return c.id;
    }

    public void removeComment(String id, int newCount) {
        Comment target = findComment(id);
        if (target == null) return;
        // A rated top-level comment takes its rating out of the aggregate.
        if (target.rating > 0 && target.isTopLevel()) {
            adjustRatingTotal(target.rating, true);
            if (target.own) {
                myRatingId = null;
                myRating = 0;
            }
        }
        // A top-level comment with live replies is blanked into a removed placeholder so its
        // replies stay visible; without them it is dropped along with its collapse entry.
        if (target.isTopLevel()) {
            if (target.countActiveReplies() > 0) {
                target.deleted = true;
                target.userId = null;
                target.userName = "";
                target.avatarUrl = null;
                target.content = "";
                target.rating = 0;
                target.images.clear();
                target.liked = false;
                target.likeCount = 0;
            } else {
                comments.remove(target);
                collapsedIds.remove(target.id);
            }
        } else {
            // For a reply, the owning top-level comment loses it, and a placeholder parent with no
            // live replies left is removed as well.
            Comment parent = findParentComment(id);
            if (parent != null) {
                parent.replies.remove(target);
                parent.replyCount = Math.max(0, parent.replyCount - 1);
                if (parent.isRemoved() && parent.countActiveReplies() == 0) {
                    comments.remove(parent);
                    collapsedIds.remove(parent.id);
                }
            }
        }
        // A negative newCount lowers the local count by one, floored at 0; otherwise newCount is
        // taken as given.
        commentCount = newCount < 0 ? Math.max(0, commentCount - 1) : newCount;
    }

    /**
     * Copies content and rating onto the stored comment and marks it edited; only a top-level
     * comment whose rating changed touches the aggregate. E.g. a 3 changed to 5 with total 14 over
     * 3: removing 3 gives 11 over 2, adding 5 gives 16 over 3, average 5.3.
     */
    public void updateComment(Comment updated) {
        if (updated == null) return;
        Comment existing = findComment(updated.id);
        if (existing == null) return;
        int oldRating = existing.rating;
        existing.content = updated.content;
        existing.edited = true;
        existing.rating = updated.rating;
        if (!existing.isTopLevel()) return;
        if (oldRating == updated.rating) return;
        // Replace the user's previous contribution with the new one.
        if (oldRating > 0) adjustRatingTotal(oldRating, true);
        if (updated.rating > 0) adjustRatingTotal(updated.rating, false);
        if (existing.own) {
            myRatingId = updated.rating > 0 ? existing.id : null;
            myRating = updated.rating;
        }
    }

    /** Current aggregate rating rounded to whole stars. */
    public int getRoundedRating() {
        // Math.round rounds half up, so 4.5 gives 5; the result is clamped to 0..5.
        int stars = (int) Math.max(0, Math.min(5, Math.round(averageRating)));
        return stars;
    }

    /** Top-level comment holding the given id (itself or one of its replies), or null. */
    public Comment findParentComment(String id) {
        // Returns the top-level comment itself on a direct match, or the one whose replies hold
        // the id.
        if (id == null) return null;
        for (Comment c : comments) {
            if (id.equals(c.id)) return c;
            for (Comment r : c.replies) {
                if (id.equals(r.id)) return c;
            }
        }
        return null;
    }

    /** Apply a comment's like state. */
    public void setCommentLike(String commentId, boolean liked, int likeCount) {
        // Unknown ids are ignored; the like count is floored at 0.
        Comment c = findComment(commentId);
        if (c == null) return;
        c.liked = liked;
        c.likeCount = Math.max(0, likeCount);
    }
}
