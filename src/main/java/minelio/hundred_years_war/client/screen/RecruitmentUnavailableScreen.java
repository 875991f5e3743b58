/*
 * Shows a notice that recruitment is disabled: a translated title, a message wrapped to the window
 * width, and an OK button. Both the button and Escape go back to the screen this one was opened
 * from.
 */
package minelio.hundred_years_war.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class RecruitmentUnavailableScreen extends Screen {
    private static final int CONTENT_WIDTH = 320;

    private final Screen parent;

    public RecruitmentUnavailableScreen(Screen parent) {
        super(Component.translatable("gui.hundred_years_war.recruitment.disabled.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int buttonWidth = 120;
        // The button is centred horizontally, 42 px below the vertical middle, below the title and
        // the wrapped message.
        this.addRenderableWidget(Button.builder(Component.translatable("ui.hundred_years_war.ok"), button -> minecraft.setScreen(parent))
                .bounds((this.width - buttonWidth) / 2, this.height / 2 + 42, buttonWidth, 20)
                .build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);

        // The wrap width is the screen width minus 40, kept between 120 and 320. For example, a
        // width of 200 gives 160, and a width of 500 gives 320.
        int contentWidth = Math.min(CONTENT_WIDTH, Math.max(120, this.width - 40));
        int titleY = this.height / 2 - 42;
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, titleY, 0xFFFFFF);

        Component message = Component.translatable("gui.hundred_years_war.recruitment.disabled.message");
        // The message is re-split every frame, so the wrapping follows the current width.
        List<FormattedCharSequence> lines = this.font.split(message, contentWidth);
        int textY = this.height / 2 - 10;
        for (FormattedCharSequence line : lines) {
            guiGraphics.drawCenteredString(this.font, line, this.width / 2, textY, 0xE0E0E0);
            // Each wrapped line is placed lineHeight + 2 px below the previous one.
            textY += this.font.lineHeight + 2;
        }

        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
}
