// Stand-in for the CSJ ad SDK's ad request: code id, accepted size in dp and ad count.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    final String codeId;
    final float widthDp;
    final float heightDp;
    final int adCount;

    private AdSlot(Builder builder) {
        codeId = builder.codeId;
        widthDp = builder.widthDp;
        heightDp = builder.heightDp;
        adCount = builder.adCount;
    }

    public static class Builder {
        private String codeId;
        private float widthDp;
        private float heightDp;
        private int adCount = 1;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            this.widthDp = widthDp;
            this.heightDp = heightDp;
            return this;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
