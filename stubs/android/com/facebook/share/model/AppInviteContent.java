// Stand-in of the Facebook SDK (a sign-in service, not rebuilt here), written from the app's calls
// for running under Robolectric.
package com.facebook.share.model;

public final class AppInviteContent {

    private final String applinkUrl, previewImageUrl, promotionText, promotionCode;

    private AppInviteContent(Builder builder) {
        applinkUrl = builder.applinkUrl;
        previewImageUrl = builder.previewImageUrl;
        promotionText = builder.promotionText;
        promotionCode = builder.promotionCode;
    }

    /** What an invitation shows: link, preview image, promotion text and code. */
    public String[] lines() {
        return new String[] {applinkUrl, previewImageUrl, promotionText, promotionCode};
    }

    public static class Builder {
        private String applinkUrl, previewImageUrl, promotionText, promotionCode;

        public Builder setApplinkUrl(String applinkUrl) {
            this.applinkUrl = applinkUrl;
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            this.previewImageUrl = previewImageUrl;
            return this;
        }

        public Builder setPromotionDetails(String promotionText, String promotionCode) {
            this.promotionText = promotionText;
            this.promotionCode = promotionCode;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(this);
        }
    }
}
