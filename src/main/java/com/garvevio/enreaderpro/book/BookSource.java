/*
 * Contract for every book format: getPageBlocks turns one page index into an ordered list of text
 * and image blocks, and getResource returns the raw bytes that an image block's URL refers to.
 */
package com.garvevio.enreaderpro.book;

import java.io.IOException;
import java.util.List;

public interface BookSource {

    byte[] getResource(String href);

    List<PageBlock> getPageBlocks(int index) throws IOException;

    /**
     * Blocks can be built only through the factories, so a TEXT block carries text with a null
     * imageUrl, and an IMAGE block the reverse.
     */
    class PageBlock {

        private final BlockType type;
        private String text;
        private String imageUrl;

        public static PageBlock ofText(String text) {
            return new PageBlock(BlockType.TEXT).setText(text);
        }

        /**
         * A TEXT block with an empty string, used where a page has nothing to show.
         */
        public static PageBlock empty() {
            return new PageBlock(BlockType.TEXT).setText("");
        }

        public static PageBlock ofImage(String url) {
            return new PageBlock(BlockType.IMAGE).setImageUrl(url);
        }

        private PageBlock(BlockType type) {
            this.type = type;
        }

        public BlockType getType() {
            return type;
        }

        public String getText() {
            return text;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        private PageBlock setText(String text) {
            this.text = text;
            return this;
        }

        private PageBlock setImageUrl(String url) {
            this.imageUrl = url;
            return this;
        }
    }

    enum BlockType {
        TEXT,
        IMAGE
    }
}
