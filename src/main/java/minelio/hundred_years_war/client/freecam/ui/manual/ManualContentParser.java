/*
 * Turns a manual entry's text into fixed-height pages of wrapped lines plus positioned images.
 * parseContent first passes the text through ManualDynamicTextResolver. It then walks the image
 * tags in order: text between tags is wrapped with the font into one flat list of lines, and each
 * image reserves a run of EMPTY lines, recorded in a map keyed by its starting line. The flat list
 * is then cut into slices of maxLinesPerPage lines, leading blank lines are trimmed on each page,
 * and each image starting in a slice is rebuilt with a y offset relative to that page. All working
 * state is local to one call; only the patterns are static.
 */
package minelio.hundred_years_war.client.freecam.ui.manual;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class ManualContentParser {

    /**
     * Matches tags such as [img|u=map.png|w=120|dx=0|dy=-4]. The texture name runs up to the next
     * bar, and the width is optional and digits only. dx and dy are required, may be negative and
     * must appear in this order.
     */
    private static final Pattern IMAGE_PATTERN = Pattern.compile(
            "\\[img\\|u=([^|]+)(?:\\|w=(\\d+))?\\|dx=(-?\\d+)\\|dy=(-?\\d+)\\]"
    );
    private static final int DEFAULT_IMAGE_WIDTH = 64;
    /**
     * Matches one section-sign formatting code: a digit, a letter a to f, k to o, or r.
     */
    private static final Pattern FORMAT_CODE_PATTERN = Pattern.compile("§[0-9a-fk-or]");

    /**
     * Tracks the colour and style codes seen so far, so that the same formatting can be re-emitted
     * as a prefix string.
     */
    private static class FormatState {
        private Set<Character> activeFormats = new HashSet<>();
        private Character currentColor = null;

        /**
         * Colour codes 0-9 and a-f replace the colour and drop every style, r drops both, and any
         * other character is added as a style; for example, applying l then c leaves only colour
         * c.
         */
        public void applyFormatCode(char code) {
            if ((code >= '0' && code <= '9') || (code >= 'a' && code <= 'f')) {
                activeFormats.clear();
                currentColor = code;
            } else if (code == 'r') {
                activeFormats.clear();
                currentColor = null;
            } else {
                activeFormats.add(code);
            }
        }

        /**
         * Writes the colour code first, then each style; the styles come out in HashSet order, so
         * their order is not fixed.
         */
        public String getFormatPrefix() {
            StringBuilder prefix = new StringBuilder();
            if (currentColor != null) {
                prefix.append("§").append(currentColor);
            }
            for (char format : activeFormats) {
                prefix.append("§").append(format);
            }
            return prefix.toString();
        }

        /**
         * Returns an independent snapshot: the style set is copied, so codes applied later to
         * either object do not affect the other.
         */
        public FormatState copy() {
            FormatState copy = new FormatState();
            copy.activeFormats = new HashSet<>(this.activeFormats);
            copy.currentColor = this.currentColor;
            return copy;
        }

        public boolean hasActiveFormats() {
            return currentColor != null || !activeFormats.isEmpty();
        }
    }


    /**
     * Returns at least one page; input with no text and no images yields a single empty page.
     * Lines, image positions and page offsets are all measured in rows of lineHeight, and width is
     * both the wrap width and the default image width.
     */
    public static List<ManualPage> parseContent(Component content, int width, Font font, int maxLinesPerPage, final int lineHeight) {
        final List<ManualPage> pages = new ArrayList<>();
        final List<FormattedCharSequence> allLines = new ArrayList<>();
        final Map<Integer, List<ManualImage>> imageMap = new HashMap<>();

        String fullText = ManualDynamicTextResolver.resolve(content.getString());
        Matcher m = IMAGE_PATTERN.matcher(fullText);
        int lastMatchEnd = 0;

        while (m.find()) {
            String textBefore = fullText.substring(lastMatchEnd, m.start());
            addTextToLines(textBefore, width, font, allLines);

            final String textureName = m.group(1);
            // Without a w= value the image is scaled to the full content width, whereas findImages
            // records 0 in that case.
            final int imgWidth = m.group(2) != null ? Integer.parseInt(m.group(2)) : width;
            final int dx = Integer.parseInt(m.group(3));
            final int dy = Integer.parseInt(m.group(4));

            // lines is 1 here but only matters when imgWidth is 0. The image's height decides how
            // many rows to reserve; for example, height 50 with lineHeight 9 gives 6.
            final var image = ManualImage.createWithLineHeight(textureName, lineHeight, 1, dx, dy, imgWidth);
            final int calculatedLines = image.getCalculatedLines(lineHeight);

            // Move the image to the next page if it would not fit on the current one
            int currentLineInPage = allLines.size() % maxLinesPerPage;
            if (currentLineInPage > 0 && (currentLineInPage + calculatedLines) > maxLinesPerPage) {
                while (allLines.size() % maxLinesPerPage != 0) {
                    allLines.add(FormattedCharSequence.EMPTY);
                }
            }

            final int imageStartLine = allLines.size();
            // Keyed by the absolute index in allLines, which the page loop later converts to a
            // page-relative row.
            imageMap.computeIfAbsent(imageStartLine, _k -> new ArrayList<>()).add(image);

            // Reserve empty lines for the space the image occupies
            for (int i = 0; i < calculatedLines; i++) {
                allLines.add(FormattedCharSequence.EMPTY);
            }
            lastMatchEnd = m.end();
        }

        // Text after the last tag, or the whole text when there are no tags.
        String remainingText = fullText.substring(lastMatchEnd);
        addTextToLines(remainingText, width, font, allLines);

        final int totalLines = allLines.size();
        if (totalLines == 0) {
            pages.add(new ManualPage(new ArrayList<>(), new ArrayList<>(), lineHeight));
            return pages;
        }

        // Ceiling division: 23 lines at 10 per page give 3 pages, the last holding 3 lines.
        int pageCount = (int) Math.ceil((double) totalLines / maxLinesPerPage);
        if (pageCount == 0) pageCount = 1;

        for (int i = 0; i < pageCount; i++) {
            int startLineOfPage = i * maxLinesPerPage;
            int endLineOfPage = Math.min(startLineOfPage + maxLinesPerPage, totalLines);

            // subList is a view of allLines, so it is copied before lines are removed from the
            // front.
            List<FormattedCharSequence> pageLinesSource = allLines.subList(startLineOfPage, endLineOfPage);
            List<FormattedCharSequence> finalPageLines = new ArrayList<>(pageLinesSource);

            // Drop leading blank lines, but keep those reserved for an image
            int trimmedLines = 0;
            // The test is by identity with the EMPTY instance used for padding and image space.
            // Each removal shifts later rows up, and trimmedLines counts the shift. Rows of any
            // image in imageMap stop the trim, including an image that began on an earlier page.
            while (!finalPageLines.isEmpty() && finalPageLines.get(0) == FormattedCharSequence.EMPTY) {
                int absoluteLineIndex = startLineOfPage + trimmedLines;
                if (isLineImagePlaceholder(absoluteLineIndex, imageMap, lineHeight)) {
                    break;
                }
                finalPageLines.remove(0);
                trimmedLines++;
            }

            List<ManualImage> pageImages = new ArrayList<>();
            for (Map.Entry<Integer, List<ManualImage>> entry : imageMap.entrySet()) {
                int imageAbsoluteStartLine = entry.getKey();
                if (imageAbsoluteStartLine >= startLineOfPage && imageAbsoluteStartLine < endLineOfPage) {
                    int imageLineInPage = imageAbsoluteStartLine - startLineOfPage;

                    int finalImageLine = imageLineInPage - trimmedLines;
                    if (finalImageLine < 0) {
                        continue;
                    }

                    for (ManualImage templateImage : entry.getValue()) {
                        int finalY = (finalImageLine * lineHeight) + templateImage.getOffsetY();

                        // A new image is built because offsets are final. Its stored width is
                        // positive, so it is rescaled from that width with the same aspect ratio.
                        final var finalImage = ManualImage.createWithLineHeight(
                                templateImage.getTextureName(),
                                lineHeight,
                                templateImage.getCalculatedLines(lineHeight),
                                templateImage.getOffsetX(),
                                finalY,
                                templateImage.getWidth()
                        );
                        pageImages.add(finalImage);
                    }
                }
            }

            final var page = new ManualPage(finalPageLines, pageImages, lineHeight);
            pages.add(page);
        }

        return pages;
    }

    private static boolean isLineImagePlaceholder(int lineIndex, Map<Integer, List<ManualImage>> imageMap, int lineHeight) {
        for (var entry : imageMap.entrySet()) {
            int imageStartLine = entry.getKey();
            if (lineIndex >= imageStartLine && !entry.getValue().isEmpty()) {
                final var image = entry.getValue().get(0);
                int calculatedLines = image.getCalculatedLines(lineHeight);
                if (lineIndex < imageStartLine + calculatedLines) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null or empty text adds nothing; otherwise the text is wrapped to width and each resulting
     * line is appended in order.
     */
    private static void addTextToLines(String text, int width, Font font, List<FormattedCharSequence> lines) {
        if (text != null && !text.isEmpty()) {
            final var styledPart = Component.literal(text);
            lines.addAll(font.split(styledPart, width));
        }
    }

    /**
     * Collects every image tag with its match span in text; a missing w= gives width 0 here.
     */
    private static List<ImageEntry> findImages(String text) {
        List<ImageEntry> images = new ArrayList<>();
        var m = IMAGE_PATTERN.matcher(text);

        while (m.find()) {
            String textureName = m.group(1);
            int width = m.group(2) != null ? Integer.parseInt(m.group(2)) : 0;
            int offsetX = Integer.parseInt(m.group(3));
            int offsetY = Integer.parseInt(m.group(4));
            images.add(new ImageEntry(textureName, width, offsetX, offsetY, m.start(), m.end()));
        }
        return images;
    }

    /**
     * Holds one matched image tag. The constructor stores the matched values and starts the
     * remaining fields at fixed defaults, such as line -1 and one line.
     */
    private static class ImageEntry {
        String textureName;
        int width;
        int calculatedLines;
        int offsetX, offsetY;
        int startIndex, endIndex;
        int lineNumber;
        int pageIndex;
        int offsetLineInPage;

        boolean wasMovedToNextPage;
        int pageBreakLines;

        ImageEntry(String fileName, int width, int offsetX, int offsetY, int start, int end) {
            this.textureName = fileName;
            this.width = width;
            this.calculatedLines = 1;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.startIndex = start;
            this.endIndex = end;
            this.lineNumber = -1;
            this.pageIndex = 0;
            this.offsetLineInPage = 0;
            this.wasMovedToNextPage = false;
            this.pageBreakLines = 0;
        }
    }
}
