package com.valsavex.flippybird;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Sprite button with centered text in a shared BitmapFont. Size and text bounds are fixed at
 * construction; the position is given on each draw.
 */
public class TextButton {

    // Pointer to font used
    private BitmapFont font;

    // Button Members
    private CharSequence text;      // Button text

    private float buttonScaleFactor;    // Ratio of actual button height/width to button texture height/width

    private float buttonHeight;         // Actual button height/width based on the texture
    private float buttonWidth;

    // Font Members
    private float fontSize;         // Height of a capital letter in the actual font units on screen
    private float fontScaleFactor;  // Ratio of the fontSize with respect to default font's actual cap-height

    private BitmapFont.TextBounds textBounds;  // Bounds of text measured at the font scale factor

    // Text starting positions that depend on the button position and dimensions
    private float textStartX, textStartY;

    // Pointer to button texture region
    private TextureRegion buttonRegion;

    // Starting position of button
    private float buttonX, buttonY;

    // Member that will contain the button's sprite once it is generated
    public Sprite buttonSprite;

    public TextButton(CharSequence text, BitmapFont font, TextureRegion buttonRegion, float scaleFactor,
                  float fontSize) {

        // Assign pointer to font
        this.font = font;

        // Set button scale factor
        this.buttonScaleFactor = scaleFactor;

        this.text = text;

        // Compute actual button sprite height/width
        buttonHeight = buttonRegion.getRegionHeight() * buttonScaleFactor;
        buttonWidth = buttonRegion.getRegionWidth() * buttonScaleFactor;

        // Set font size
        this.fontSize = fontSize;

        // Compute font scale factor and set font scale
        fontScaleFactor = fontSize / font.getCapHeight() * buttonScaleFactor;
        // Scales so a capital letter is fontSize tall, times the button's own scale; fontSize 20,
        // cap height 40 and scaleFactor 2 give 1.0. The shared font is scaled only to measure the
        // text and is set back to 1 right after.
        this.font.setScale(fontScaleFactor);

        // Set the text bounds member, in an instance of its own: the font reuses the one it returns
        textBounds = font.getBounds(text, new BitmapFont.TextBounds());

        // Reset font scale
        this.font.setScale(1.0f);

        // Set up the button sprite
        buttonSprite = new Sprite(buttonRegion);
        buttonSprite.setSize(buttonWidth, buttonHeight);
    }

    public void draw(SpriteBatch batch, float x, float y) {

        // Update position
        buttonSprite.setPosition(x, y);
        // Must follow setPosition, since the text position is read from the sprite's X and Y.
        updateTextPosition();

        // Draw the button itself
        buttonSprite.draw(batch);

        // Apply scaling font to draw text
        font.setScale(fontScaleFactor);
        font.draw(batch, text, textStartX, textStartY);
        // Restored so other users of the shared font draw at scale 1.
        font.setScale(1.0f);
    }

    public boolean isTouched(float x, float y) {
        // Uses the position from the last draw; before the first draw the sprite sits at 0,0.
        return buttonSprite.getBoundingRectangle().contains(x, y);
    }

    private void updateTextPosition() {
        textStartX = buttonSprite.getX() + buttonWidth / 2.0f - textBounds.width / 2.0f;
        // Text is centered horizontally and anchored 0.35 button heights above the middle. For
        // example, buttonHeight 100 at y 0 puts textStartY at 85 minus half of textBounds.height,
        // which was measured at the font scale factor already.
        textStartY = buttonSprite.getY() + buttonHeight * 0.35f + buttonHeight / 2.0f - textBounds.height / 2.0f;
    }

}
