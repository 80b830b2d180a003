/*
 * Runs a screen of links read from the application descriptor, each shown with its own graphics,
 * and stores the link the user picks in selectedUrl. init opens the resource pack and loadUrls
 * builds the item list. enterMenu resets the menu, after which each handleKey call in state 0
 * loads one resource stage until input handling starts in state 1. paint draws the loading bar or
 * the menu, rebuilding the off-screen buffer only when needsRedraw is set. All state is static and
 * shared by these methods; key 26 leads to state 3, where resources are released and handleKey
 * returns true.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UrlMenu
  implements MenuLayout
{
  /**
   * hasUrls first says whether the pack opened, so without it no links are read and handleKey and
   * paint do nothing; loadUrls may clear it again. frameLimit is the last loading stage handleKey
   * runs.
   */
  public static void init()
  {
    hasUrls = Game.openPack("/dataIGP", false);
    if (hasUrls) {
      loadUrls();
    }
    frameLimit = 10;
  }
  
  /**
   * itemIds receives the listed item numbers in display order, urls the single link of items 0, 1,
   * 2, 5 and 6, and itemUrls with itemUrlIndices the kept links of groups 3 and 4 together with
   * each link's position in its key list.
   */
  private static void loadUrls()
  {
    String[] linkKeys = { "URL-MMN", "URL-GANG", "URL-RF07", "URL-ACTION", "URL-OPERATOR", "URL-ORANGE" };
    String[][] groupKeys = { { "URL-WH-SPTM", "URL-WH-AMAR", "URL-WH-LOST", "URL-WH-TO07", "URL-WH" }, { "URL-BS-BBRK", "URL-BS-MDPL", "URL-BS-BRBO", "URL-BS" } };
    
    itemCount = 0;//кол-во пунктов
    itemIds = new int[7];
    urls = new String[7];//адреса
    
    itemUrls = new String[2][];
    itemUrlIndices = new int[2][];
    itemUrls[0] = new String[5];
    itemUrlIndices[0] = new int[5];
    itemUrls[1] = new String[4];
    itemUrlIndices[1] = new int[4];
    
    int j=0 ;
    try
    {
        // On platform 1 with device 14 no property is read, so extended mode stays off, no group
        // is listed and items 0, 1, 2 and 6 are listed without links. A missing or non-numeric
        // value also leaves j at 0.
        if(Game.platformId== 1 && Game.deviceId == 14)
            j=0;
        else{
            String str = GloftA33D.midlet.getAppProperty(linkKeys[linkKeys.length - 1]);//get the property with MIDlet key from application descriptor
            j = Integer.parseInt(str);
        }
    }
    catch (Exception localException1) {}
    // Extended mode is on only when the last link key's property parses to exactly 1.
    extendedMode = (j == 1);//экстра пункты
    
    int i = 0;
    // i walks linkKeys for the single-link items: items 0, 1, 2, 5 and 6 use entries 0..4.
    // In extended mode item 5 only consumes entry 3, so item 6 still reads entry 4, and items 3, 4
    // and 5 are never listed.
    for (int m = 0; m < 7; m++)
    {
      int k;
      String str;
      if (extendedMode) 
      {
        if (m == 5) 
        {
          i++;
          continue;
        }
        if ((m == 4) || (m == 3) || (m == -1)) {
          continue;
        }
      }
      k = 0;
      // Items 3 and 4 are groups: item 3 reads the first key list and item 4 the second.
      if ((m == 4) || (m == 3) || (m == -1)) //если m=4||m=3|| m=-1
      {
        if (m == 4) 
        {
          k = 1;
        }
        int n = 0;
        // j is reused as the key position. A value is kept only if, once trimmed, it is longer
        // than two characters and is not DEL or NO in any letter case. Kept values are packed from
        // slot 0 while itemUrlIndices remembers their key positions; e.g. if only keys 1 and 3 are
        // set, n ends at 2 with indices {1, 3}.
        for (j = 0; j < groupKeys[k].length; j++)
        {
          if(Game.platformId==1 && Game.deviceId==14) 
          str = null;
          else
          str = GloftA33D.midlet.getAppProperty(groupKeys[k][j]);
          if (str != null)
          {
            str = str.trim();
            if ((str.length() > 2) && (str.toUpperCase().compareTo("DEL") != 0) && (str.toUpperCase().compareTo("NO") != 0))
            {
              itemUrls[k][n] = str;
              itemUrlIndices[k][(n++)] = j;
            }
          }
        }
        // A group with no kept link is not listed; a listed group's size goes to group3Count or
        // group4Count.
        if (n <= 0) {
          continue;
        }
        itemIds[(itemCount++)] = m;
        if (m == 3) {
          group3Count = n;
        }
        if (m != 4) {
          continue;
        }
        group4Count = n;
        continue;
      }//if(m=4||m=3|| m=-1)
      
      if(Game.platformId==1 && Game.deviceId==14) 
         str = null;
      else
        str = GloftA33D.midlet.getAppProperty(linkKeys[(i++)]);
      urls[m] = str;
      // A missing value or one shorter than two characters leaves the item without a link but
      // still listed, except item 5.
      if ((urls[m] != null) && (urls[m].length() >= 2))
      {
        urls[m] = urls[m].trim();
        // DEL keeps the item out of the list.
        if (urls[m].toUpperCase().compareTo("DEL") != 0)
        {
          // Every item other than 5 is listed here; a NO value keeps it listed but clears its
          // link, so selecting it stores nothing.
          if ((m == 6) || (m != 5))
          {
            itemIds[(itemCount++)] = m;
            if (urls[m].toUpperCase().compareTo("NO") != 0) {
              continue;
            }
            urls[m] = null;
          }
          else if ((urls[m].length() <= 2) || (urls[m].toUpperCase().compareTo("NO") == 0))
          {
            urls[m] = null;
          }
          else
          {
            itemIds[(itemCount++)] = m;
          }
        }
      }
      else
      {
        urls[m] = null;
        if (m != 5) {
          itemIds[(itemCount++)] = m;
        }
      }
    }
    hasUrls = (itemCount > 0);
  }
  
  /**
   * Sets state 0 and frameCounter to -1, so the next handleKey call loads stage 0. Drawing is
   * pointed at Game's main font and at Game's shared off-screen buffer.
   */
  public static void enterMenu(String paramString, int paramInt)
  {
    frameCounter = -1;
    state = 0;//состояние меню
    cursorIndex = 0;
    currentItem = itemIds[0];
    scrollOffset = (selectedRow = 0);
    menuSprite = Game.mainFont;
    itemSprite = menuSprite;
    background = Game.bufferImage;
    screenGraphics = Game.bufferGraphics;
  }
  
  /**
   * Linear search of the listed part of itemIds, slots 0 to itemCount-1.
   */
  private static boolean containsItem(int itemId) {
    boolean isExist = false;
    for (int i = 0; i < itemCount; i++) {
      if (itemIds[i] == itemId) {
        isExist=true;
        break;
        }
    }
    return isExist;
  }
  
  /**
   * Loads one resource stage per call, in the order driven by handleKey. Stage 0 creates the
   * sprite arrays and, with fontMode 2, a font sprite; 2 loads three icon sprites; 3 to 9 load the
   * graphics of items 0 to 6; 10 closes the pack. Stages share readPos, reset here.
   */
  private static void loadStage(int stage) {
    readPos = 0;
    int stageItemId = stage - 3;//id item
    int resIdOffset;
    int groupId;//id group
    int itemCountOffset;
    resIdOffset = groupId = itemCountOffset = 0;
    // Stages 4 to 9 belong to items 1 to 6. An unlisted item skips its stage, and a listed one
    // first gets the shared icon sprite, which stays when its stage loads nothing, as for item 6
    // outside extended mode. Stage 3 (item 0) is not checked.
    if (stageItemId > 0 && stageItemId < 7) {
      if (containsItem(stageItemId)) {//check if item exist
        sprites[stageItemId] = iconSprites[1];//default to the shared icon sprite
      } else {
        return;
      }
    }
    switch (stage) {
    case 0:
      sprites = new Background[7];
      iconSprites = new Background[3];
      itemSprites = new Background[2][];
      itemSprites[0] = new Background[5];
      itemSprites[1] = new Background[4];
      if (Game.fontMode == 2)
      {
        Game.openPack("/font", true);
        Background.fontMap = Game.readPackData(6, false);
        itemSprite = new Background();
        itemSprite.load(Game.readPackData(1, false), 0);
        itemSprite.cacheImages(0, 0, -1, -1);
        itemSprite.cacheImages(1, 0, -1, -1);
        itemSprite.releaseData();
        itemSprite.prepareFont();
        break;
      }
      return;
    // Stage 1 reopens the link pack after stage 0 may have opened and closed the font pack.
    case 1:
      Game.openPack("/dataIGP", true);
      return;
    case 2:
      byte[] arrayOfByte0 = Game.readPackData(0, false);
      readPos = 0;
      // The three sprites follow each other in one block, and loadSprite moves readPos past each.
      // The first caches two images, whose frames 0 and 1 paint draws as the left and right
      // arrows; the others cache one.
      for (int k = 0; k < 3; k++)
      {
        iconSprites[k] = new Background();
        iconSprites[k] = 
        loadSprite(iconSprites[k], arrayOfByte0, 0, k != 0 ? 1 : 2);
      }
      return;
    case 3:
    case 4:
    case 5:
      // Stages 3, 4 and 5 read pack entries 1, 2 and 3 for items 0, 1 and 2.
      byte[] arrayOfByte3 = Game.readPackData(1 + stageItemId, false);
      sprites[stageItemId] = new Background();
      sprites[stageItemId] = 
        loadSprite(sprites[stageItemId], arrayOfByte3, 3, 1);
      return;
    case 6:
      // Stage 6 (item 3, group 0) loads four row icons from entry 4, and stage 7 (item 4, group 1)
      // loads three from entry 5. The slot after the loaded ones (4 or 3) gets the third icon
      // sprite, which gives one icon per key.
      itemCountOffset = 4;
      resIdOffset = 4;
      // fall through
    case 7:
      if(stage==7) 
      {
         groupId=1;
         itemCountOffset=3;
         resIdOffset=5;
      }
      byte[] arrayOfByte2 = Game.readPackData(resIdOffset, false);
      int j;
      for (j = 0; j < itemCountOffset; j++)
      {
        itemSprites[groupId][j] = new Background();
        itemSprites[groupId][j] = 
         loadSprite(itemSprites[groupId][j], arrayOfByte2, 0, 1);
      }
      itemSprites[groupId][j] = iconSprites[2];
      return;
    case 8:
      byte[] arrayOfByte1 = Game.readPackData(6, false);
      sprites[5] = new Background();
      sprites[5] = 
      loadSprite(sprites[5], arrayOfByte1, 3, 1);
      return;
    case 9:
      // Item 6 gets its own sprite only in extended mode; otherwise it keeps the shared icon set
      // above.
      if (!extendedMode) {
        return;
      }
      byte[] arrayOfByte4 = Game.readPackData(7, false);
      sprites[6] = new Background();
      sprites[6] = 
      loadSprite(sprites[6], arrayOfByte4, 3, 1);
      return;
    case 10: 
      break;
    default: 
      return;
    }
    Game.closePack();
  }
  
  /**
   * Clears every item and group sprite slot. With fully set, it also closes the pack and drops the
   * font sprite loaded under fontMode 2, the icon sprites, the arrays themselves and the buffer
   * references, so loading must start again from stage 0 before the next paint.
   */
  private static void unloadResources(boolean fully)
  {
    if (fully)
    {
      Game.closePack();
      if (Game.fontMode == 2) {
        itemSprite = null;
      }
      for (int i = 0; i < 3; i++) {
        iconSprites[i] = null;
      }
      iconSprites = null;
    }
    for (int i = 0; i < 7; i++) {
      sprites[i] = null;
    }
    if (fully) {
      sprites = null;
    }
    for (int i = 0; i < itemSprites.length; i++) 
    {
      if (itemSprites[i]!= null) 
      {
        for (int j = 0; j < itemSprites[i].length; j++) {
          itemSprites[i][j] = null;
        }
      }
    }
    if (fully) {
      itemSprites = null;
    }
    if (fully)
    {
      background = null;
      screenGraphics = null;
    }
    System.gc();
  }
 
  //==================================================================================================
  //Обработка нажатых клавиш
  //==================================================================================================
  public static boolean handleKey(int key)
  {
    // Returns true only when there are no links or once state 3 has released everything, and false
    // in every other case.
    if (!hasUrls) 
      return true;
    
    switch (state)
    {
    // frameCounter starts at -1, so the post-increment loads stages 0 to 10 over eleven calls. The
    // twelfth call sees 10 >= frameLimit, selects the first item and starts state 1.
    case 0: 
      // one resource stage is loaded per call
      if (frameCounter++ >= frameLimit)
      {
        selectItem();
        state = 1;
        needsRedraw = true;
        break;
      }
      loadStage(frameCounter);
      break;
    case 1:
      switch (key)
      {
      case 3:
      case 21: //вверх
        // Moving up scrolls the window when the row leaves it; e.g. with scrollOffset 2 on row 2,
        // up gives row 1 and offset 1.
        if (selectedRow > 0)
        {
          selectedRow -= 1;
          if (selectedRow - scrollOffset < 0) {
            scrollOffset -= 1;
          }
          needsRedraw = true;
        }
        return false;
      case 5:
      case 23: //влево
        // Left steps cursorIndex back with wraparound (0 becomes itemCount-1) and sets
        // leftPressed, which also lights the left arrow in paint.
        if (itemCount <= 1) {
          return false;
        }
        if (cursorIndex-- == 0) {
          cursorIndex = (itemCount - 1);
        }
        leftPressed = true;
        break;
      case 6:
      case 25: //выбор
        // Stores the item's link, or for a group the selected row's link, only if it is longer
        // than two characters. destroyApp opens it later, and the menu stays open.
        String str = urls[currentItem];
        if (isGroupItem) {
            str = itemUrls[currentGroup][selectedRow];
        }
        if ((str != null) && (str.length() > 2)) {
          selectedUrl = str;
        }
        return false;
      case 7:
      case 24: //вправо
        // Right clears leftPressed so that the shared code below advances the cursor.
        leftPressed = false;
        break;
      case 9:
      case 32: //вниз
        // Moving down scrolls once the row reaches visibleCount rows past scrollOffset; e.g. with
        // 4 rows visible and offset 0, going from row 3 to row 4 gives offset 1.
        if (selectedRow < groupSize - 1)
        {
          selectedRow += 1;
          if (selectedRow - scrollOffset >= visibleCount) {
            scrollOffset += 1;
          }
          needsRedraw = true;
        }
        return false;
      case 26: //выход из меню
        // This call only sets state 3; the next call releases everything and returns true.
        state = 3;
        return false;
      default:
        return false;
      }
      if (itemCount <= 1) {
        break;
      }
      // The advance runs only while leftPressed is clear, because the left key already moved the
      // cursor.
      if (!leftPressed)
      {
        // Wraps around; e.g. with three items, cursorIndex 2 becomes 0.
        if (cursorIndex++ == itemCount - 1) {
          cursorIndex = 0;
        }
        rightPressed = true;
      }
      // Switching items always starts again at the first group row.
      scrollOffset = (selectedRow = 0);
      selectItem();
      break;
    case 3: 
      unloadResources(true);
      return true;
    }
    return false;
  }
  
  /**
   * Derives from cursorIndex the item, whether it is a group and which one, whether it has a link,
   * the title text and the popup box, and then requests a redraw. Group fields keep their last
   * values when a single-link item is chosen.
   */
  private static void selectItem()
  {
    needsRedraw = true;
    currentItem = itemIds[cursorIndex];
    isGroupItem = (currentItem == 3) || (currentItem == 4);
    hasLabel = (urls[currentItem] != null) && (urls[currentItem].length() > 0);
    // groupTextBase is the base text id for group rows; paint adds each row's key position to it.
    if (currentItem == 3)
    {
      currentGroup = 0;
      groupSize = group3Count;
      groupTextBase = 480;
    }
    if (currentItem == 4)
    {
      currentGroup = 1;
      groupSize = group4Count;
      groupTextBase = 485;
    }
    hasOverlay = (hasLabel) || (isGroupItem);
    // Title text 479 is used for items 0 to 2 and 478 for the others.
    titleId = 478;
    if (currentItem < 3) {
      titleId = 479;
    }
    menuSprite.measureString(titleId);
    // The popup is the measured title plus 2 pixels on each side, centered; e.g. text 60 wide on a
    // 176-pixel screen gives width 64 and popupX 88 - 32 = 56. Items 3 and up move it to 15 pixels
    // above the bottom.
    popupWidth = (Background.textWidth + 4);
    popupHeight = (Background.textHeight + 4);
    popupX = ((Game.screenWidth >> 1) - popupWidth / 2);
    popupY = ((Game.screenHeight >> 1) - popupHeight / 2);
    if (currentItem >= 3) {
      popupY = (Game.screenHeight - popupHeight - 15);
    }
    if ((currentItem == 6) && (extendedMode))
    {
      // For item 6 in extended mode, the popup is centered between the end of text 476 below
      // sprite frame 0 (which starts at y 10) and screenHeight - 15 minus the height of frame 1.
      menuSprite.measureString(476);
      popupY = ((10 + sprites[6].getFrameHeight(0) + menuSprite.getLineHeight() + 
        Background.textHeight + Game.screenHeight - 15 - sprites[6].getFrameHeight(1) - 
        popupHeight) / 2);
    }
  }
  
  /**
   * State 1 copies the off-screen buffer to the screen on every call, rebuilding it first only
   * when needsRedraw is set. The blinking popup, soft keys and side arrows are then drawn straight
   * onto the given Graphics.
   */
  public static void paint(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    if (!hasUrls) {
      return;
    }
    switch (state)
    {
    case 0:
      // Progress is frameCounter out of frameLimit, i.e. the loading stage reached.
      Game.loadingProgress = frameCounter;
      Game.drawLoadingBar(frameLimit, false, false);
      break;
    case 1:
      screenGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
      if (needsRedraw)
      {
        int i = 0;
        // Each item has a gradient color pair; item 5 has its own pair, and item 6 in extended
        // mode uses 0 for both, giving a flat fill.
        int k = 250;
        if (currentItem == 5)
        {
          i = 2031616;
          k = 9044224;
        }
        if ((currentItem == 6) && (extendedMode)) {
          k = i = 0;
        }
        drawGradient(screenGraphics, 0, 0, Game.screenWidth, Game.screenHeight, i, k);
       
        // the sprite's y, the caption's y and its anchor
        int spriteY = 0;
        int captionY = 0;
        int captionAnchor = 17;
        boolean bool = sprites[currentItem] != null;
        // Items 0 to 2 place the caption below the screen middle by half of (10 + sprite height);
        // e.g. a screen 208 high with a sprite 40 high gives 104 + 25 = 129.
        if ((currentItem == 0) || (currentItem == 1) || (currentItem == 2))
        {
          spriteY = 10;
          captionY = (Game.screenHeight >> 1) + (10 + sprites[currentItem].getFrameHeight(0)) / 2;
          captionAnchor = 3;
        }
        if (currentItem == 5)
        {
          spriteY = 10;
          captionY = Game.screenHeight >> 1;
          captionAnchor = 3;
        }
        int i4;
        int i5;
        int i6;
        int i7;
        Background localBackground;
        if (currentItem == 6) 
        {
          if (extendedMode)
          {
            spriteY = 10;
            // Item 6 in extended mode draws frame 1 near the bottom-right corner and text 476 at x
            // 30, below frame 0 plus one line; the usual caption is skipped below.
            sprites[6].paintFrame(screenGraphics, 1, Game.screenWidth - 15, Game.screenHeight - 
              15, 0);
            localBackground = menuSprite;
            i4 = 476;
            i5 = 30;
            i6 = 10 + sprites[6].getFrameHeight(0) + menuSprite.getLineHeight();
            i7 = 20;
          }
          else
          {
            spriteY = 2;
            captionY = 27;
            localBackground = menuSprite;
            i4 = 477;
            i5 = Game.screenWidth >> 1;
            i6 = Game.screenHeight >> 1;
            i7 = 3;
          }
          localBackground.drawString(screenGraphics, i4, i5, i6, i7);
        }
        if (isGroupItem)
        {
          spriteY = 2;
          captionY = 27;
        }
        if (bool) {
          sprites[currentItem].paintFrame(screenGraphics, 0, Game.screenWidth >> 1, spriteY, 0);
        }
        if ((currentItem != 6) || (!extendedMode)) {
          // The caption text id is 469 plus the item number, e.g. 471 for item 2.
          Game.mainFont.drawString(screenGraphics, 469 + currentItem, Game.screenWidth >> 1, captionY, captionAnchor);
        }
        if (isGroupItem)
        {
          // Each row is 4 plus the larger of two text lines with spacing and the first listed
          // row's icon height, plus 2 more; e.g. lines of 15 and an icon of 20 give 4 + 30 + 2 =
          // 36.
          int rect_height = 4 +
            Math.max(2 * (itemSprite.getLineHeight() + itemSprite.getLineSpacing()),
            itemSprites[currentGroup][itemUrlIndices[currentGroup][0]].getModuleHeight(0));
          rect_height += 2;
          
          // At most four rows show. offsetY centers them, then shifts down by half of (captionY +
          // one line); e.g. on a 208 screen with four rows of 36, (208 - 144) / 2 = 32, and adding
          // (27 + 15) / 2 = 21 gives 53.
          visibleCount = Math.min(groupSize, 4);
          int offsetY = (Game.screenHeight - visibleCount * rect_height) / 2;
          offsetY += (captionY + (itemSprite.getLineHeight() + itemSprite.getLineSpacing())) / 2;
          i5 = 0;
          // Scroll arrows appear only when not every row fits: up unless on the first row, down
          // unless on the last.
          if (visibleCount < groupSize)
          {
            if (selectedRow > 0) {
              drawArrow(screenGraphics, Game.screenWidth >> 1, offsetY - 8, 16, 65535, true, false);
            }
            if (selectedRow < groupSize - 1) {
              drawArrow(screenGraphics, Game.screenWidth >> 1, offsetY + visibleCount * rect_height + 8, 16, 65535, true, true);
            }
          }
          int offset=offsetY;
          for (int row = scrollOffset; row < scrollOffset + visibleCount; row++)
          {
            // The key position picks both the row icon and the text groupTextBase + position, so a
            // link shows its own key's label whatever slot it was packed into.
            int urlIndex = itemUrlIndices[currentGroup][row];
            int centerY = offset + rect_height / 2;
            
            itemSprites[currentGroup][urlIndex].paintFrame(screenGraphics, 0, 26, centerY, 0);
            itemSprite.drawString(screenGraphics, groupTextBase + urlIndex, 26 + itemSprites[currentGroup][urlIndex].getFrameWidth(0) + 2, centerY - 1, 6);
            offset= centerY + rect_height / 2;
          }
          // The frame marks the selected row relative to the window, from x 24 to 24 pixels short
          // of the right edge.
          int i10 = selectedRow - scrollOffset;
          int i11 = offsetY + rect_height * i10 -1;
          int i12 = rect_height - 2;
          int i13 = Game.screenWidth - 48;
          screenGraphics.setColor(16711680);
          screenGraphics.drawRect(24, i11, i13, i12);
        }
      }
        
      paramGraphics.drawImage(background, 0, 0, 0);
      needsRedraw = false;
      // The popup shows only in the second half of each second, so it blinks once per second.
      boolean bool1 = System.currentTimeMillis() % 1000L > 500L;
      if ((hasLabel) && (bool1))
      {
        paramGraphics.setColor(16711680);
        paramGraphics.fillRect(popupX, popupY, popupWidth, popupHeight);
        menuSprite.drawString(paramGraphics, titleId, Game.screenWidth >> 1, popupY + popupHeight / 2, 3);
      }
      // side arrows swing back and forth over time
      int i5 = (int)System.currentTimeMillis();
      // i5 counts 50 ms steps, and |i5 % 14 - 7| - 3 cycles over 14 steps (700 ms); e.g. step 0
      // gives 4 and step 7 gives -3, the pixel shift of both arrows.
      i5 = Math.abs(i5) / 50;
      int i6 = i5 % 14;
      i6 = Math.abs(i6 - 7) - 3;
      if (hasOverlay) {
        // The select label shows only for an item with a link or a group.
        Game.selectKeyLabel = 323;
      } else {
        Game.selectKeyLabel = -1;
      }
      Game.backKeyLabel = 322;
      Game.drawSoftKeys();
      // With a single item there is nothing to switch to, so no side arrows are drawn.
      if (itemCount <= 1) {
        return;
      }
      int i7 = 0;
      // A pressed side draws its arrow with palette 1. arrowTicks counts highlighted paints, and
      // once it passes 4 both highlights clear.
      if (leftPressed)
      {
        i7 = 1;
        arrowTicks += 1;
      }
      iconSprites[0].setPalette(i7);
      iconSprites[0].paintFrame(paramGraphics, 0, 2 + i6, Game.screenHeight >> 1, 0);
      i7 = 0;
      if (rightPressed)
      {
        i7 = 1;
        arrowTicks += 1;
      }
      iconSprites[0].setPalette(i7);
      iconSprites[0].paintFrame(paramGraphics, 1, Game.screenWidth - 2 - i6, Game.screenHeight >> 1, 0);
      if (arrowTicks > 4)
      {
        leftPressed = false;
        rightPressed = false;
        arrowTicks = 0;
      }
      break;
    }
  }
  
  /**
   * Fills a gradient one line per row, with each color split into 8-bit red, green and blue. The
   * blend is measured against screen rows and the screen middle, not against y. Width and height
   * are cut to the screen.
   */
  private static void drawGradient(Graphics g, int x, int y, int width, int height, int topColor, int midColor)
  {
    int topR = topColor >> 16;
    int topG = topColor >> 8 & 0xFF;
    int topB = topColor & 0xFF;
    int midR = midColor >> 16;
    int midG = midColor >> 8 & 0xFF;
    int midB = midColor & 0xFF;
    if (y + height > Game.screenHeight) {
      height = Game.screenHeight - y;
    }
    if (x + width > Game.screenWidth) {
      width = Game.screenWidth - x;
    }
    int deltaR = midR - topR;
    int deltaG = midG - topG;
    int deltaB = midB - topB;
    int baseR = topR;
    int baseG = topG;
    int baseB = topB;
    // top half blends from the first color, bottom half back from the second
    for (int row = y; row < y + height; row++)
    {
      int offset;
      // Above the middle, offset is the row. At the middle the base switches to the second color,
      // and below it offset is negative, so the color heads back toward the first; e.g. at height
      // 208, row 52 is halfway to the second color and row 156 halfway back.
      if (row < Game.screenHeight / 2) {
        offset = row;
      } else {
        if (row == Game.screenHeight / 2)
        {
          baseR = midR;
          baseG = midG;
          baseB = midB;
          offset = 0;
        }
        else
        {
          offset = Game.screenHeight / 2 - row;
        }
      }
      g.setColor(baseR + deltaR * offset / (Game.screenHeight / 2), baseG + deltaG * offset / (Game.screenHeight / 2), baseB + deltaB * offset / (Game.screenHeight / 2));
      g.drawLine(x, row, x + width, row);
    }
  }
  
  /**
   * Draws a triangle in a fixed color, then an inset triangle in the given color over it, leaving
   * a border. Even sizes lose one so the tip is centered, e.g. 16 becomes 15 with a half of 7.
   * Vertical arrows point up, or down when reversed; horizontal arrows point right, or left when
   * reversed.
   */
  private static void drawArrow(Graphics g, int x, int y, int size, int color, boolean vertical, boolean reversed)
  {
    int direction = reversed ? -1 : 1;
    if (size % 2 == 0) {
      size--;
    }
    g.setColor(16777215);
    int x1;
    int y1;
    int x2;
    int y2;
    int x3;
    int y3;
    int y3Offset;
    if (vertical)
    {
      x1 = x;
      y1 = y;
      x2 = x - (size >> 1);
      y2 = y + direction * (size >> 1);
      x3 = x + (size >> 1);
      y3 = y;
      y3Offset = direction * (size >> 1);
    }
    else
    {
      x1 = x;
      y1 = y;
      x2 = x - direction * (size >> 1);
      y2 = y - (size >> 1);
      x3 = x - direction * (size >> 1);
      y3 = y;
      y3Offset = size >> 1;
    }
    g.fillTriangle(x1, y1, x2, y2, x3, y3 + y3Offset);
    g.setColor(color);
    if (vertical)
    {
      x1 = x;
      y1 = y + direction;
      x2 = x - (size >> 1) + 2;
      y2 = y + direction * (size >> 1) - direction;
      x3 = x + (size >> 1) - 2;
      y3 = y + direction * (size >> 1);
      y3Offset = direction;
    }
    else
    {
      x1 = x - direction;
      y1 = y;
      x2 = x - direction * (size >> 1) + direction;
      y2 = y - (size >> 1) + 2;
      x3 = x - direction * (size >> 1) + direction;
      y3 = y + (size >> 1);
      y3Offset = 2;
    }
    g.fillTriangle(x1, y1, x2, y2, x3, y3 - y3Offset);
  }
  
  /**
   * Reads a two-byte size at readPos and loads the sprite from the bytes right after it, then
   * moves readPos on by that size so the next sprite in the same array can be read. A nonzero
   * loadType sets the load mode first. Every type except 3 caches images startId-1 down to 0 and
   * then releases the raw data.
   */
  private static Background loadSprite(Background sprite, byte[] resData, int loadType, int startId)
  {
    int i = startId;
    int resDataSize = readShort(resData);
    if (loadType != 0)
    {
      sprite.setLoadMode(loadType, loadType == 3);
      sprite.load(resData, readPos);
      sprite.finishLoad();
    }
    else
    {
      sprite.load(resData, readPos);
    }
    if (loadType != 3)
    {
      while (i-- > 0) {
        sprite.cacheImages(i, 0, -1, -1);
      }
      sprite.releaseData();
    }
    readPos += resDataSize;
    return sprite;
  }
  
  // little-endian 16-bit value
  private static int readShort(byte[] resData)
  {
    // Advances readPos by two; e.g. bytes 0x34, 0x12 give 0x1234 = 4660.
    int j = resData[(readPos++)] & 0xFF;
    j += ((resData[(readPos++)] & 0xFF) << 8);
    return j;
  }
  
  static int state;//состояние меню
  static int currentItem;//выбранный пункт
  static int cursorIndex;
  static int itemCount;//кол-во пунктов
  static boolean leftPressed;
  static boolean rightPressed;
  static int arrowTicks;
  static boolean hasUrls;
  static Background menuSprite;
  static Background itemSprite;
  /**
   * Listed item numbers in display order; only the first itemCount slots are valid.
   */
  static int[] itemIds;//id пунктов
  /**
   * Per group, the key position of each kept link, in the same order as itemUrls.
   */
  static int[][] itemUrlIndices;
  static String[] urls;//адреса
  static String[][] itemUrls;
  static boolean extendedMode;//экстра пункты
  static String selectedUrl = null;//выбранная ссылка
  /**
   * The loading stage reached; -1 until the first handleKey call.
   */
  static int frameCounter;
  static int frameLimit;
  static boolean needsRedraw;
  /**
   * Read offset into the current data array, shared by readShort and loadSprite.
   */
  static int readPos;
  static Image background;
  static Graphics screenGraphics;
  static Background[] sprites;
  static Background[] iconSprites;
  static Background[][] itemSprites;
  static int group3Count;
  static int group4Count;
  static int currentGroup;
  static int groupTextBase;
  static int groupSize;
  /**
   * Set in paint and read by the down key to decide when to scroll.
   */
  static int visibleCount;
  /**
   * First group row shown in the window.
   */
  static int scrollOffset;
  static int selectedRow;
  static boolean hasLabel;
  static boolean hasOverlay;
  static boolean isGroupItem;
  static int titleId;
  static int popupWidth;
  static int popupHeight;
  static int popupX;
  static int popupY;

}
