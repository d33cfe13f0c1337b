/*
 * Draws and tracks a horizontal slider: a three-line groove from minX to minX + length at centerY,
 * a filled progress part up to indicatorX, and a raised knob at knobX. Mouse reports update the
 * hover, press and drag state and move knobX, clamped to the groove. moveKnob and moveIndicator
 * set positions as offsets from minX. Shades are computed once from the constructor color, and
 * paint supplies the Graphics that drawSlider uses.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

    class SliderKnob {
        /**
         * Hit box for hover tests: 8 × 16 pixels, top 8 pixels above centerY, moved with knobX.
         */
        private Rectangle knobBounds;
        private Graphics graphics;
        boolean hovered, dragging, pressed;
        int minX, anchorX, delta, centerY, knobX, prevKnobX, length, spare, indicatorX, prevIndicatorX;
        Color baseColor;
        Color shadowColor, highlightColor, lightColor, midColor, faceColor;
        private final float DARK_FACTOR = 0.75f;
        private final float BRIGHT_FACTOR = 1.25f;
	private final float SHADE_FACTOR = 0.65f; 

        public SliderKnob(int startX, int pos, int l, Color c) {
            knobBounds = new Rectangle();
            this.minX     = startX;
            this.centerY  = pos;
            this.length   = l;
            this.anchorX  = minX;
            this.knobX    = minX;
            this.prevKnobX     = knobX;
            indicatorX = minX;
            prevIndicatorX = minX;

            knobBounds.x = knobX;
            knobBounds.y = centerY - 8;
            knobBounds.width = 8;
            knobBounds.height = 16;

            baseColor = c;
            // set up the different shades used for the track
            int brightness = baseColor == null ? 0 : baseColor.getRed() + baseColor.getGreen() + baseColor.getBlue();
            // A null color counts as brightness 0. A channel sum strictly between 300 and 700
            // picks scaled shades: for example (100, 150, 200) sums to 450 and gives shadow (75,
            // 112, 150), light (125, 187, 250) and mid (65, 97, 130).
            if (brightness > 300 && brightness < 700) { // medium colors
                int shadowR, shadowG, shadowB, lightR, lightG, lightB;
                shadowR = (int)(baseColor.getRed() * DARK_FACTOR);
                shadowG = (int)(baseColor.getGreen() * DARK_FACTOR);
                shadowB = (int)(baseColor.getBlue() * DARK_FACTOR);
                shadowColor = new Color(shadowR, shadowG, shadowB);

                highlightColor = new Color(baseColor.getRGB());

                lightR = (int)(baseColor.getRed() * BRIGHT_FACTOR);
                // Brightening can exceed 255, as 240 × 1.25 = 300, so each channel is capped.
                lightR = lightR > 255? 255 : lightR;
                lightG = (int)(baseColor.getGreen() * BRIGHT_FACTOR);
                lightG = lightG > 255? 255 : lightG;
                lightB = (int)(baseColor.getBlue() * BRIGHT_FACTOR);
                lightB = lightB > 255? 255 : lightB;
                lightColor = new Color(lightR, lightG, lightB);

                // set up different shades used for the actual slider and it's areas
	        midColor = new Color((int)(baseColor.getRed() * SHADE_FACTOR),
				 (int)(baseColor.getGreen() * SHADE_FACTOR), 
				 (int)(baseColor.getBlue() * SHADE_FACTOR));
                faceColor            = new Color(baseColor.getRGB());
            } else { // other colors
                shadowColor          = Color.gray;
                highlightColor       = Color.lightGray;
                lightColor           = Color.lightGray;
                midColor             = Color.darkGray;
                faceColor            = Color.lightGray;
            }
        }

        public void reportMouseMove(int x, int y) {
            hovered = knobBounds.contains(x, y);
        }

        /**
         * anchorX and prevKnobX both take the unclamped click x, so a following drag computes
         * knobX = x - anchorX + prevKnobX = x and the knob tracks the pointer: press at 50 and
         * drag to 70 puts it at 70 before clamping.
         */
        public void reportMouseDown(int x, int y) {
            pressed = true;
            anchorX = x;
            knobX = x;
            prevKnobX = knobX;

            if(knobX < minX) knobX = minX;
            if(knobX > minX + length) knobX = minX + length;

            knobBounds.setLocation(knobX, knobBounds.y);
        }

        /**
         * dragging stays true after release until a drag report arrives while not pressed.
         */
        public void reportMouseUp(int x, int y) {
            pressed = false;
        }

        public void reportMouseDrag(int x, int y) {
            if (pressed) {
                dragging = true;
                delta = x - anchorX;
                knobX = delta + prevKnobX;
                if(knobX < minX) knobX = minX;
                if(knobX > minX + length) knobX = minX + length;
                knobBounds.setLocation(knobX, knobBounds.y);
            } else {
                dragging = false;
            }
        }
        /**
         * With minX 10 and length 100, displ 150 clamps to 110 and -5 clamps to 10.
         */
        public void moveKnob(int displ) {
            prevKnobX = knobX;
            knobX = displ + minX;
            if(knobX < minX) knobX = minX;
            if(knobX > minX + length) knobX = minX + length;
            knobBounds.setLocation(knobX, knobBounds.y);
        }
        public void moveIndicator(int displ) {
            prevIndicatorX = indicatorX;
            // Only the upper end is clamped, so a negative displ places the indicator left of
            // minX.
            indicatorX = minX + displ;             
            if(indicatorX > minX + length) indicatorX = minX + length;
        }

        private void drawSlider() {

            // The middle groove line is later overdrawn in midColor up to indicatorX, and the knob
            // is filled last so it sits on top.
            graphics.setColor(shadowColor);
            graphics.drawLine(minX, centerY-1, minX+length, centerY-1);

            graphics.setColor(highlightColor);
            graphics.drawLine(minX, centerY, minX+length, centerY);

            graphics.setColor(lightColor);
            graphics.drawLine(minX, centerY+1, minX+length, centerY+1);

            graphics.setColor(midColor);
            graphics.drawLine(minX,centerY,indicatorX,centerY);

            graphics.setColor(faceColor);
            graphics.fill3DRect(knobX-3, centerY - 7, 7, 15, true);
        }

        public void paint(Graphics g) {
            graphics = g;

            drawSlider();
        }

        /**
         * Absolute x coordinate, not an offset from minX.
         */
        public int getPos() {
            return knobX;
        }
        
        /**
         * Sets the knob without clamping and resets the drag baseline so the next drag starts from
         * pos.
         */
        public void restorePos(int pos) {
            anchorX = pos;
            knobX = anchorX;
            delta = 0;
            prevKnobX = knobX;
        }
    
    }
