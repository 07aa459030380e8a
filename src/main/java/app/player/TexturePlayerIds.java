/*
 * Immutable pair of a player id and a texture id with value equality, usable as a map key.
 */
package app.player;

import app.common.CommonUtils;

public final class TexturePlayerIds {
    public final long playerId;
    public final long textureId;

    public TexturePlayerIds(long playerId, long textureId) {
        this.playerId = playerId;
        this.textureId = textureId;
    }

    @Override
    public final boolean equals(Object o) {
        // Equal only to an instance of exactly this class with both ids matching under
        // CommonUtils.deepEquals.
        if (o == null || !o.getClass().equals(TexturePlayerIds.class)) {
            return false;
        } else {
            if (this != o) {
                TexturePlayerIds other = (TexturePlayerIds) o;
                if (!CommonUtils.deepEquals(this.playerId, other.playerId) || !CommonUtils.deepEquals(this.textureId, other.textureId)) {
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Seeded with the class hash and combined per field with multiplier 31, so equal pairs
        // always hash the same.
        int result = TexturePlayerIds.class.hashCode();
        result = 31 * result + CommonUtils.deepHashCode(this.playerId);
        result = 31 * result + CommonUtils.deepHashCode(this.textureId);
        return result;
    }

    @Override
    public final String toString() {
        return "TexturePlayerIds(playerId=" + this.playerId + ", textureId=" + this.textureId + ")";
    }
}
