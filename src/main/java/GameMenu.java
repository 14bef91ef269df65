/*
 * Runs the game's menu screens (title, help, about, the info tabs, bags, equipment, skills,
 * quests, several shops, the in-game menu and the battle action menus) as a stack of integer
 * screen ids. pushScreen and popScreenStack keep screenStack, curScreen and prevScreen. openScreen
 * prepares a screen when it is pushed, update sends input to the top screen through updateScreen,
 * and paint draws every stacked screen from bottom to top through paintScreen, so popups appear
 * over the screen beneath them. Most lists use a paged byte-array state built by initList and
 * moved by handleListInput, or a three-byte simple state from resetList moved by handleListKeys.
 * All state is static and shared, so flags such as buyPopupOpen, textScroll and shopListState
 * carry over between the shops and bags that read them.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameMenu
{
    /**
     * Shop icon animation counter. Each shop draw advances it through 0 to 7, and frameCounter / 4
     * picks frame 0 for four draws and then frame 1 for four.
     */
    public static int frameCounter = 0;
    /** 是否显示消息框 */
    public static boolean showMessage;
    /** 显示的消息字符串 */
    private static String messageText;
    /** 消息的x坐标 */
    private static int messageX;
    /** 消息的y坐标 */
    private static int messageY;
    /** 长消息的滚动偏移 */
    private static int scrollOffset;
    /** 上一个界面 */
    private static int prevScreen;
    /** 当前界面 */
    private static int curScreen;
    /** 界面堆栈 */
    private static int[] screenStack = new int[15];
    /** {@link #screenStack}的堆栈指针 */
    private static int stackTop = -1;
    /** 当前显示的角色 */
    private static Hero playerData;
    /**
     * Only its length is read, which sets the count of the initFlags simple list to 2.
     */
    private static final String[] keyNames = {"xx", "yy"};
    /**
     * Simple list state {cursor, count, orientation} that the static block builds from keyNames.
     */
    private static byte[] initFlags = new byte[3];
    /**
     * Title menu entries, indexed by menuState[0]. Entry 2 is the empty string that handleListKeys
     * steps over in platform mode 2 when the platform entry is off.
     */
    public static final String[] menuItems;
    /** 主菜单状态 */
    private static byte[] menuState;
    /**
     * Set by the exit entry of the title menu. The next updateTitleMenuInput call enters scene 50
     * and clears it before any list keys are read.
     */
    private static boolean exitPending;
    /**
     * Title background. loadPanelImages loads it lazily, and updateTitleMenuInput sets it to null
     * once the title menu is no longer the current screen.
     */
    public static Image panelImage;
    /**
     * Arrow drawn to the right of the title entry. arrowImageFlipped is built from it once, when
     * it is first loaded.
     */
    public static Image arrowImage;
    /**
     * Mirror image of arrowImage, drawn to the left of the title entry.
     */
    public static Image arrowImageFlipped;
    /** 滚动文本区域 {-, x, y, 宽, 高} */
    public static int[] textBox;
    /** 滚动文本的y偏移 */
    private static int textBoxScroll;
    /**
     * Simple list {cursor, count, orientation 0} over the five tabNames. Its cursor picks the
     * screen that updateTabInput opens.
     */
    public static byte[] tabState;
    /** 信息菜单标签 */
    public static final String[] tabNames;
    /** 角色选择状态 */
    public static byte[] listState;
    /** 每个角色的装备部位列表状态 */
    public static byte[][] partyStates;
    /** 每个角色每个部位的候选装备列表状态 */
    public static byte[][][] partyCellStates;
    /** 每个角色每个部位可用的装备键 */
    public static Vector[][] partyItemLists;
    /**
     * For each member and slot, a one-column row holding the equipped item's name or the empty
     * placeholder. buildEquipLists rebuilds it, and drawPartyItems draws it beside the slot
     * labels.
     */
    private static String[][][] partySlotNames;
    private static byte[] equipPageState;
    /**
     * For each member and slot, the candidate rows of the equipment popup. Row 0 is the fixed
     * unequip text, and row k is element k - 1 of partyItemLists.
     */
    private static String[][][][] equipSlotNames;
    private static byte[] taskListState;
    /** 当前角色的部位列表状态 */
    public static byte[] currentCharState;
    /** 当前部位的候选装备列表状态 */
    public static byte[] currentCellState;
    /** 当前角色和部位 */
    public static byte currentChar;
    /**
     * Slot index within currentCharState. It is set from listCursorIndex on each update of the
     * equipment screen, so it follows the slot cursor.
     */
    public static byte currentCell;
    /** 描述文本的滚动偏移 */
    public static int textScroll;
    /**
     * Vertical shift, cycling 0 to 4, that drawCharacterEntry adds to its looping part.
     */
    private static int animOffset;
    /** 装备部位名称 */
    private static String[][] slotLabels;
    /**
     * Read by the equipment shop's back key. When set, back returns to the equipment screen 104
     * and clears the flag.
     */
    public static boolean pendingReturnFlag;
    /** 描述文本开始滚动前的等待计数 */
    private static int scrollCount;
    /**
     * Modal flag for the equip-level message. While it is set, the equipment screen and the
     * equipment shop wait for the confirm key only, then run event 35.
     */
    public static boolean levelMessageShown;
    /**
     * True while the candidate popup of the equipment screen is open. Keys then go to the cell
     * list of the selected slot.
     */
    private static boolean candidatePopupOpen;
    /**
     * Paged list with five rows per page, shared by the item bag and the equipment bag.
     * drawListRows also tests its identity to choose bag item icons and the filled highlight.
     */
    public static byte[] bagState;
    /** 背包中显示的物品键 */
    public static Vector itemKeys;
    /** 背包中每个物品的名称 */
    public static String[][] itemRows;
    /** 是否显示物品使用对象选择框 */
    public static boolean useItemMode;
    public static boolean messageHasExit;
    /**
     * Simple list {cursor, count, orientation 1} over useTargetNames. It is rebuilt each time the
     * target popup opens.
     */
    public static byte[] useTargetState;
    /**
     * Target popup entries: one per party member, then the sell entry last. The bag handlers
     * detect the sell entry as index length - 1.
     */
    private static String[] useTargetNames;
    private static int[][] popupLayout;
    /**
     * Modal flag of the bag screens after a failed equip. Only the confirm key clears it, which
     * also runs event 35.
     */
    public static boolean equipFailShown;
    public static boolean pendingQuitFlag;
    /**
     * Cleared by the item shop's back key, which then runs event 26 and pushes the item bag (103).
     */
    public static boolean shopFromBag;
    /**
     * Bag tab position. From the bag screens, stepping to 0 opens screen 103 and stepping to 1
     * opens screen 114.
     */
    public static byte tabIndex;
    public static int candidateRowHeight;
    /** 每个角色的技能列表状态 */
    public static byte[][] charSkillStates;
    /** 每个角色已学会的技能编号 */
    public static Vector[] charSkillKeys;
    /** 当前角色的技能列表状态 */
    public static byte[] skillState;
    /**
     * Slot index, parsed from charSkillKeys, of the skill last confirmed on the skill screen.
     */
    public static int selectedSkillSlot;
    /**
     * Paged task list state with five rows per page, resized by buildTaskList.
     */
    public static byte[] taskState;
    /** 任务列表 */
    public static String[][] taskRows;
    /**
     * Y offset of the scrolling quest text. drawTaskScreen lowers it by 1 per draw and resets it
     * to the box height once the text has moved out of view.
     */
    public static int taskScroll;
    private static byte[] shopState;
    /** 商店中显示的商品种类 */
    public static int shopTab;
    /** 商店标题 */
    public static String shopTitle;
    /**
     * Read fourth by the item shop's back key, which then pops once more, pushes the item bag and
     * clears the flag.
     */
    public static boolean shopFromEmptyBag;
    /**
     * Set after a purchase in the item shop. The success message stays until confirm, or until the
     * 12th update call counted by holdCounter.
     */
    public static boolean buySucceeded;
    /**
     * Shared frame counter for the success messages of the shops. Each message resets it to 0 when
     * it closes.
     */
    public static int holdCounter;
    public static byte[] reserveListState;
    /**
     * Modal flag of the equipment shop after a purchase, offering to equip the bought item.
     * Confirm runs makeEquipResult; back closes the offer.
     */
    public static boolean equipOfferShown;
    /**
     * While set, the equipment shop shows its purchase message and waits for confirm.
     */
    public static boolean buyMessageFlag;
    /**
     * Shown after the equipment shop equips a bought item. It closes on confirm or on the 12th
     * update call.
     */
    public static boolean equipDoneShown;
    /**
     * Set when makeEquipResult finds no member who can wear the bought item. Confirm closes the
     * message.
     */
    public static boolean heroAbsentFlag;
    /**
     * While set, the equipment shop shows its equipped message and waits for confirm.
     */
    public static boolean equippedFlag;
    /** 显示购买确认框 */
    public static boolean buyMode;
    /**
     * Set when the equipment screen opens the equipment shop. The shop's back key then returns to
     * screen 104 and clears the flag.
     */
    public static boolean returnToEquipMenu;
    /**
     * Draws counted before a long shop description starts to scroll. Moving the list cursor resets
     * it to 0.
     */
    public static int descScrollWait;
    /**
     * Rows {"id name", " price", " info"} of the open shop, in the same order as shopItems.
     */
    public static String[][] shopRows;
    /**
     * Paged list with five rows per page, shared by the item, equipment, category and battle
     * shops. Callers zero its page and cursor before opening a shop.
     */
    public static byte[] shopListState;
    /**
     * Set when a category-shop purchase of an item that is not type 0 fails for lack of money,
     * after the shop is popped.
     */
    public static boolean shopClosedForMoney;
    /**
     * Set when a category-shop purchase of a type 0 item fails for lack of money. The shop stays
     * open.
     */
    public static boolean moneyFailFlag;
    /**
     * Paged list over the eight mainMenuNames on one page, type 1. Its cursor also offsets the
     * highlight parts by rowHeight.
     */
    public static byte[] mainMenuState;
    private static String[][] mainMenuNames;
    /**
     * Set by the quit entry of the in-game menu. It is handled later in the same update call,
     * which enters scene 2.
     */
    private static boolean quitPending;
    /**
     * Set when the in-game menu opens a shop. The back key of both the item shop and the equipment
     * shop checks it first and hands control back through event 25.
     */
    private static boolean fromMainMenu;
    public static boolean tutorialFlag;
    /** 角色等级已满 */
    public static boolean levelMaxFlag;
    /**
     * Pixel step between in-game menu rows, used to move the highlight parts with the cursor.
     * Entry 3 sits 66 pixels down.
     */
    private static int rowHeight;
    /** 战斗中选择的行动 */
    public static int[] pendingAction;
    /**
     * Only its length is read, which gives the action menu its count of 4 in actionMenuState.
     */
    private static final String[] actionLabels;
    /**
     * Simple list {cursor, 4, orientation 0} of the battle action menu.
     */
    private static byte[] actionMenuState;
    /**
     * Set when the tab menu opens the bag, and cleared when a bag screen goes back to the tabs.
     * drawListRows tests it when drawing the icon of the selected row.
     */
    public static boolean bagOpenedFromMenu;
    /**
     * Battle skill rows {"slot name", " attribute 9", " info"}. The leading number is the index
     * into playerData.slots.
     */
    private static String[][] skillRows;
    /**
     * Paged battle skill list, four per page in two columns.
     */
    public static byte[] skillListState;
    /**
     * Slot index parsed from the confirmed skill row. It is also the last element of
     * pendingAction.
     */
    public static int selectedSkillId;
    /**
     * Battle item rows {"key name", " count", " info"} for stacks of category 0 or 2.
     */
    private static String[][] potionRows;
    /**
     * Paged battle item list, four per page in two columns. drawListRows looks up its icons in
     * Hero.stacksByKey.
     */
    private static byte[] potionListState;
    /**
     * Paged list that drawListRows draws with a right-aligned column 1, like shopListState.
     */
    private static byte[] auxListState;
    /** 货架物品 */
    public static Item[] shopItems;
    /** 购买时选择的物品 */
    public static Item selectedShopItem;
    /**
     * True while a quantity popup is open. The shop handlers then treat keys 1 and 2 as quantity
     * changes and confirm as a purchase.
     */
    public static boolean buyPopupOpen;
    /**
     * Quantity in the buy popup, kept between 0 and 99. Confirm buys only when it is above 0.
     */
    public static int buyQuantity;
    /**
     * Modal flag of the category shop, cleared by confirm or back.
     */
    private static boolean tradeClosePending;
    /**
     * Paged list of the bag shop, three rows per page. openBagShop creates a new array each time
     * it runs.
     */
    private static byte[] bagShopState;
    /**
     * Purchase completed in the battle shop. The message closes on confirm or on the 12th update
     * call, and the quantity popup then reopens.
     */
    public static boolean battleBuyDone;
    /**
     * Set when a battle-shop purchase fails for lack of money, after the shop is popped.
     */
    public static boolean battleMoneyFail;
    /**
     * Set when the battle shop's success message closes. The item shop's back key clears it after
     * taking that route.
     */
    public static boolean returnToActionMenu;

    /**
     * Builds each list state once at class load. initListWithSlot is used wherever a column count
     * other than 1 is needed, because initList writes list[7] = 1.
     */
    static
    {
        // Runs after the field initialisers written above it, so keyNames and initFlags already
        // exist here.
        resetList(initFlags, keyNames.length, 0);
        menuItems = new String[]{"\u6e38\u620f\u5f00\u59cb", "\u7ee7\u7eed\u6e38\u620f", "",
                "\u6e38\u620f\u5173\u4e8e", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u9000\u51fa"};
        menuState = new byte[3];
        resetList(menuState, menuItems.length, 0);
        textBox = new int[]{-1, 20, 20, 200, 280};
        tabNames = new String[]{
                "\u5c5e\u6027", "\u88c5\u5907", "\u7269\u54c1", "\u6280\u80fd", "\u4efb\u52a1"};
        tabState = new byte[3];
        resetList(tabState, tabNames.length, 0);
        listState = new byte[3];
        equipPageState = new byte[8];
        // Five entries at three per page give two pages, the last holding 2.
        initList(equipPageState, 5, 3, (byte)-1, (byte)2);
        taskListState = new byte[8];
        initList(taskListState, 0, 3, (byte)-1, (byte)2);
        slotLabels = new String[][] {{"\u6b66\u5668"}, {"\u8eab\u4f53"}, {"\u8db3\u90e8"}, {"\u5934\u90e8"}, {"\u9970\u54c1"}};
        useTargetNames = new String[]{"\u67d0\u4e3b\u89d2\u4f7f\u7528", "\u5356\u6389"};
        bagState = new byte[8];
        // The bag list starts empty, with five per page, type 1 and one column. buildBagRows gives
        // it its real size.
        initListWithSlot(bagState, 0, 5, (byte)-1, (byte)1, 1);
        useTargetState = new byte[3];
        // Starts with no entries. The bag handlers reset it to partySize + 1 entries with
        // orientation 1 when the target popup opens.
        resetList(useTargetState, 0, 1);
        // drawCandidatePopup reads this as a 23-pixel row step.
        candidateRowHeight = 23;
        selectedSkillSlot = 0;
        taskRows = new String[][]{{"dadll"}, {"adjkla"}, {"adjkla"}, {"adjkla"}, {"adjkla"}};
        taskState = new byte[8];
        initList(taskState, 0, 5, (byte)-1, (byte)2);
        taskScroll = 0;
        shopState = new byte[8];
        initList(shopState, 0, 5, (byte)-1, (byte)2);
        shopTab = 9;
        shopTitle = "\u5929\u9f99\u5723\u4e39";
        reserveListState = new byte[8];
        initList(reserveListState, 0, 5, (byte)-1, (byte)2);
        shopListState = new byte[8];
        initList(shopListState, 0, 5, (byte)-1, (byte)2);
        mainMenuNames = new String[][]{{"\u81f3\u5c0a\u4f1a\u5458"}, {"\u964d\u9f99\u795e\u5668"}, {"\u5929\u9f99\u5723\u4e39"},
                {"\u5feb\u901f\u5347\u7ea7"}, {"\u6218\u9f99\u5728\u91ce"}, {"\u901a\u5b9d\u94b1\u5e84"},
                {"\u6e38\u620f\u97f3\u4e50"}, {"\u9000\u51fa\u6e38\u620f"}};
        mainMenuState = new byte[8];
        // Eight entries at eight per page give a single page whose last-page count is 8.
        initList(mainMenuState, mainMenuNames.length, 8, (byte)-1, (byte)1);
        rowHeight = 22;
        actionLabels = new String[]{"\u653b", "\u6280", "\u7269", "\u5546"};
        actionMenuState = new byte[3];
        resetList(actionMenuState, actionLabels.length, 0);
        skillListState = new byte[8];
        // Battle skill list with four per page in two columns, sized later by buildSkillRows.
        initListWithSlot(skillListState, 0, 4, (byte)-1, (byte)2, 2);
        selectedSkillId = 0;
        potionListState = new byte[8];
        initListWithSlot(potionListState, 0, 4, (byte)-1, (byte)2, 2);
        auxListState = new byte[8];
        initList(auxListState, 0, 4, (byte)-1, (byte)2);
        shopState = new byte[8];
        initList(shopState, 0, 5, (byte)-1, (byte)2);
    }

    /**
     * 初始化列表状态，并设置每行的列数
     */
    private static void initListWithSlot(byte[] list, int itemCount, int itemsPerRow, byte total,
            byte type, int slot)
    {
        // initList resets list[7] to 1, so the column count has to be written after that call.
        initList(list, itemCount, itemsPerRow, total, type);
        list[7] = (byte)slot;
    }

    /**
     * 初始化列表状态：{光标, 页, 页数, 每页数量, 最后一页数量, 总数, 类型, 列数}
     */
    public static final void initList(byte[] list, int itemCount, int itemsPerRow, byte total,
            byte type)
    {
        // Cursor and page both start at 0.
        list[0] = 0;
        list[1] = 0;
        // The page count rounds up. 12 items at 5 per page give 12 / 5 = 2, plus 1 for the
        // remainder, so 3 pages.
        byte pageCount = (byte)(itemCount / itemsPerRow);
        if (itemCount % itemsPerRow != 0)
        {
            pageCount++;
        }
        list[2] = pageCount;
        list[3] = (byte)itemsPerRow;
        // The last-page count is the remainder, or a full page when the count divides evenly. 12
        // items give 2, 10 give 5, and 0 items give 0 with 0 pages.
        byte lastPageItemCount = (byte)(itemCount % itemsPerRow);
        if (itemCount != 0 && itemCount % itemsPerRow == 0)
        {
            lastPageItemCount = list[3];
        }
        list[4] = lastPageItemCount;
        // total and type are stored as given. type selects the columns that drawTableRows reads.
        list[5] = total;
        list[6] = type;
        // One column by default; initListWithSlot overrides it.
        list[7] = 1;
    }

    /**
     * 项数改变后重新计算列表的页数，并尽量保持光标位置
     */
    private static void updateListPage(byte[] list, int itemCount)
    {
        // With no items, the cursor, page, page count and last-page count all become 0, which the
        // input and draw methods treat as an empty list.
        if (itemCount == 0)
        {
            list[0] = 0;
            list[1] = 0;
            list[2] = 0;
            list[4] = 0;
            return;
        }
        byte previousPageCount = list[2];
        // If the cursor is on the last row of the last page and the list has shrunk, the cursor
        // steps back one row, wrapping to the page's final row when it was on row 0. Example: 11
        // items at 5 per page (3 pages, last page 1, cursor 0 on page 2) shrinking to 10 turns
        // cursor -1 into 4.
        if (list[1] == list[2] - 1
                && itemCount < (list[2] - 1) * list[3] + list[4] && list[0] == list[4] - 1)
        {
            list[0] = --list[0] < 0 ? (byte)(list[3] - 1) : list[0];
        }
        // The page count is recomputed with the same rounding as initList.
        byte pageCount = (byte)(itemCount / list[3]);
        if (itemCount % list[3] != 0)
        {
            pageCount++;
        }
        list[2] = pageCount;
        // When a whole page was lost, the page steps back one, never below 0. In the 11-to-10
        // example page 2 becomes page 1, so the cursor lands on item 1*5+4 = 9, the new last item.
        if (pageCount < previousPageCount
                && itemCount < (previousPageCount - 1) * list[3] + list[4])
        {
            list[1] = --list[1] < 0 ? (byte)0 : list[1];
        }
        // itemCount is not 0 here, so a count that divides evenly yields a full last page.
        byte lastPageItemCount = (byte)(itemCount % list[3]);
        if (itemCount % list[3] == 0)
        {
            lastPageItemCount = list[3];
        }
        list[4] = lastPageItemCount;
        // If the cursor index lies beyond the computed end, initList rebuilds the list at cursor 0
        // and page 0, keeping the per-page count, total and type.
        if (listCursorIndex(list) > (list[2] - 1) * list[3] + list[4])
        {
            initList(list, itemCount, list[3], list[5], list[6]);
        }
    }

    /**
     * 处理分页列表的按键
     *
     * @return -1 确定，-2 返回，否则 0
     */
    public static final int handleListInput(byte[] list)
    {
        // Result when only movement keys, or no keys, are pressed.
        int status = 0;
        // list[7] above 1 means a grid of list[7] columns. Each grid movement key returns right
        // after moving, so confirm and back are read only in frames without one.
        if (list[7] > 1)
        {
            // 多列模式
            if (Input.isPressed(8))
            {
                // An empty list (0 pages) ignores movement.
                if (list[2] <= 0)
                {
                    return 0;
                }
                // Key 8 moves one column within the current row and wraps to the row's first
                // column. With 2 columns, cursor 0 goes to 1 and cursor 1 goes back to 0.
                int row = list[0] / list[7];
                list[0]++;
                int col = list[0] % list[7];
                list[0] = (byte)(row * list[7] + col);
                // A cursor past the rows of the page opens the next page at 0, and the last page
                // wraps to page 0.
                if (list[0] > listPageSize(list) - 1)
                {
                    list[0] = 0;
                    list[1]++;
                    if (list[1] > list[2] - 1)
                    {
                        list[1] = 0;
                    }
                }
                return 0;
            }
            if (Input.isPressed(4))
            {
                if (list[2] <= 0)
                {
                    return 0;
                }
                // Key 4 moves back one. Below 0 the cursor lands on list[3] % list[7], which is 0
                // when the page size is a multiple of the column count.
                int rp = list[3] % list[7];
                list[0]--;
                if (list[0] < 0)
                {
                    list[0] = (byte)rp;
                }
                return 0;
            }
            if (Input.isPressed(2))
            {
                if (list[2] <= 0)
                {
                    return 0;
                }
                // Key 2 moves down one row in the same column. With 2 columns, cursor 1 goes to 3,
                // and 3 goes to 5; on a four-row page 5 is past the end, so the next page opens at
                // 0.
                int col = list[0] % list[7];
                list[0] += list[7];
                list[0] = (byte)(list[0] / list[7] * list[7] + col);
                if (list[0] > listPageSize(list) - 1)
                {
                    list[0] = 0;
                    list[1]++;
                    if (list[1] > list[2] - 1)
                    {
                        list[1] = 0;
                    }
                }
                return 0;
            }
            if (Input.isPressed(1))
            {
                // Key 1 first steps back list[7] times through stepListBack, with page wrapping,
                // then subtracts one more row and clamps the row at 0. With 2 columns and 4 per
                // page on a single page, cursor 3 steps to 1; then 1 - 2 = -1 gives row 0 and
                // column 1, so the result is 1.
                for (int i = 0; i < list[7]; i++)
                {
                    stepListBack(list);
                }
                if (list[2] <= 0)
                {
                    return 0;
                }
                int col = list[0] % list[7];
                list[0] -= list[7];
                int row = list[0] / list[7];
                if (row < 0)
                {
                    row = 0;
                }
                list[0] = (byte)(row * list[7] + col);
                if (list[0] < 0)
                {
                    list[1]--;
                    if (list[1] < 0)
                    {
                        list[1] = (byte)(list[2] - 1);
                        list[0] = (byte)(list[4] - 1);
                    }
                    else
                    {
                        list[0] = (byte)(list[3] - 1);
                    }
                }
                return 0;
            }
        }
        else if (Input.isPressed(2))
        {
            status = stepListForward(list);
        }
        else if (Input.isPressed(1))
        {
            status = stepListBack(list);
        }

        // Confirm is tested before back, so a frame with both returns -1.
        if (Input.isPressed(327680))
        {
            return -1;
        }
        if (Input.isPressed(131072))
        {
            return -2;
        }
        return status;
    }

    /**
     * Moves the cursor back one row. From row 0 it goes to the previous page's last row (list[3] -
     * 1); from the first page it wraps to the last row of the last page (list[4] - 1). Always
     * returns 0.
     */
    private static int stepListBack(byte[] list)
    {
        if (list[2] <= 0)
        {
            return 0;
        }
        list[0]--;
        if (list[0] < 0)
        {
            list[1]--;
            if (list[1] < 0)
            {
                list[1] = (byte)(list[2] - 1);
                list[0] = (byte)(list[4] - 1);
            }
            else
            {
                list[0] = (byte)(list[3] - 1);
            }
        }
        return 0;
    }

    /**
     * Moves forward one row. Past the current page's size (list[4] on the last page) it opens the
     * next page at row 0, wrapping from the last page to page 0. Always returns 0.
     */
    private static int stepListForward(byte[] list)
    {
        if (list[2] <= 0)
        {
            return 0;
        }
        list[0]++;
        if (list[0] > listPageSize(list) - 1)
        {
            list[0] = 0;
            list[1]++;
            if (list[1] > list[2] - 1)
            {
                list[1] = 0;
            }
        }
        return 0;
    }

    /**
     * Rows on the current page: list[4] on the last page, otherwise list[3]. With 12 items at 5
     * per page, page 2 has 2 rows.
     */
    public static final byte listPageSize(byte[] list)
    {
        if (list[1] == list[2] - 1)
        {
            return list[4];
        }
        return list[3];
    }

    public static final byte listCursorIndex(byte[] list)
    {
        // Absolute index = page * per-page + cursor, cast to byte, so a list holds at most 127
        // entries. Page 2, cursor 1, 5 per page gives 11.
        return (byte)((list[1] * list[3]) + list[0]);
    }

    /**
     * 计算当前页起始索引
     */
    public static final byte listPageOffset(byte[] list)
    {
        // Uses the same byte cast as listCursorIndex.
        return (byte)(list[1] * list[3]);
    }

    /** 初始化简单选择框：{光标, 项数, 方向} */
    private static void resetList(byte[] list, int count, int orientation)
    {
        // Writes slots 0 to 2 only. list[2] is the orientation that handleListKeys reads: 0 moves
        // with keys 4 and 8, 1 moves with keys 1 and 2.
        list[0] = 0;
        list[1] = (byte)count;
        list[2] = (byte)orientation;
    }

    /**
     * Moves a simple list {cursor, count, orientation}, wrapping at both ends. Returns -1 on
     * confirm, -2 on back, otherwise 0.
     */
    private static int handleListKeys(byte[] list)
    {
        int result = 0;
        // A count of 0 ignores movement but still reports confirm and back.
        if (list[1] > 0)
        {
            if (list[2] == 0 && Input.isPressed(4)
                || list[2] == 1 && Input.isPressed(1))
            {
                // Reads and writes menuState whichever list is passed. On the title menu in
                // platform mode 2 with the platform entry off, moving back from entry 3 first sets
                // the cursor to 2, so the decrement lands on 1 and the empty entry 2 is skipped.
                if (GameCanvas.platformMode == 2 && menuState[0] == 3 && !ContentLoader.platformEntryEnabled)
                {
                    menuState[0] = 2;
                }
                list[0] = --list[0] < 0 ? (byte)(list[1] - 1) : list[0];
            }
            if (list[2] == 0 && Input.isPressed(8)
                || list[2] == 1 && Input.isPressed(2))
            {
                // The forward counterpart: from entry 1 the cursor is set to 2, so the increment
                // lands on 3.
                if (GameCanvas.platformMode == 2 && menuState[0] == 1 && !ContentLoader.platformEntryEnabled)
                {
                    menuState[0] = 2;
                }
                // Wraps from the last index to 0. The back move above wraps from 0 to count - 1.
                list[0] = ++list[0] > list[1] - 1 ? (byte)0 : list[0];
            }
        }
        // Confirm wins over back when both are pressed.
        if (Input.isPressed(327680))
        {
            result = -1;
        }
        else if (Input.isPressed(131072))
        {
            result = -2;
        }
        return result;
    }

    /**
     * 基于矩形和对齐参数计算绘图坐标
     */
    private static int[] computeTextAnchor(short[] rect, int align)
    {
        // Returns {x, y} for an MIDP Graphics anchor inside rect {x, y, width, height}; unknown
        // anchors give {0, 0}. For rect {10, 20, 100, 40}, anchor 3 (horizontal and vertical
        // centre) gives {60, 40}.
        int[] pos = new int[2];
        switch (align)
        {
            case 3:
            {// 中间
                pos[0] = rect[0] + (rect[2] >> 1);
                pos[1] = rect[1] + (rect[3] >> 1);
                break;
            }
            case 6:
            {// 左中
                pos[0] = rect[0];
                pos[1] = rect[1] + (rect[3] >> 1);
                break;
            }
            case 20:
            {// 左上
                pos[0] = rect[0];
                pos[1] = rect[1];
                break;
            }
            case 10:
            {// 右中
                pos[0] = rect[0] + rect[2];
                pos[1] = rect[1] + (rect[3] >> 1);
                break;
            }
            case 17:
            {// 上中
                pos[0] = rect[0] + (rect[2] >> 1);
                pos[1] = rect[1];
                break;
            }
            case 24:
            {// 右上
                pos[0] = rect[0] + rect[2];
                pos[1] = rect[1];
                break;
            }
            case 33:
            {// 下中
                pos[0] = rect[0] + (rect[2] >> 1);
                pos[1] = rect[1] + rect[3];
                break;
            }
            case 36:
            {// 左下
                pos[0] = rect[0];
                pos[1] = rect[1] + rect[3];
                break;
            }
            case 40:
            {// 右下
                pos[0] = rect[0] + rect[2];
                pos[1] = rect[1] + rect[3];
                break;
            }
            case 65:
            {// 中间(水平和垂直)
                pos[0] = rect[0] + (rect[2] >> 1);
                // Baseline text is placed at the vertical center plus Fonts.baselineOffset, so the
                // glyphs appear centered instead of standing on the middle line.
                pos[1] = rect[1] + (rect[3] >> 1) + Fonts.baselineOffset;
                break;
            }
            default:
            {
                break;
            }
        }
        return pos;
    }

    /**
     * 按矩形和对齐方式绘制字符串
     */
    public static final void drawTextAt(Graphics g, String text, short[] rect, int align)
    {
        // Null text draws nothing. The anchor is passed to drawString unchanged, so the text is
        // aligned on the computed point in the same way.
        if (text != null)
        {
            int[] pos = computeTextAnchor(rect, align);
            g.drawString(text, pos[0], pos[1], align);
        }
    }

    /**
     * 在矩形内绘制自动换行的文本，'&'表示强制换行
     *
     * @return 最后一行底部相对y的高度
     */
    public static final int drawWrappedText(Graphics g, String text, int offsetY, int x, int y,
            int width, int height, int align)
    {
        // Lines are built by summing character widths. A line is emitted on '&', on overflow, or
        // at the final character.
        String line = null;
        int lineWidth = 0;
        int drawX = x;
        int lineY = y;
        int lastLineY = 0;
        int lineStart = 0;
        for (int i = 0; i < text.length(); i++)
        {
            // The width of '&' is added as well, but it is reset when the marker ends the line.
            lineWidth += g.getFont().charWidth(text.charAt(i));
            if (text.charAt(i) == '&')
            {
                // The text up to the marker forms the line, and the marker itself is dropped.
                line = text.substring(lineStart, i);
                lineStart = i + 1;
                lineWidth = 0;
            }
            else if (lineWidth > width)
            {
                // On overflow, the character that did not fit is pushed back (i--) so it starts
                // the next line. Example: width 30 with 10-pixel glyphs; the 4th glyph overflows,
                // the line keeps 3 glyphs, and the loop resumes at the 4th.
                i--;
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
                lineStart = i + 1;
            }
            else if (i == text.length() - 1)
            {
                // The text after the last break. lineStart is not advanced because the loop ends
                // here.
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
            }
            if (line != null)
            {
                // Each line is clipped to the box, so lines that offsetY moves outside it are cut
                // off. The clip is set back to 0, 0, 240, 320 afterwards.
                g.setClip(x, y, width, height);
                // Only anchors 17 (top, centred in the box) and 20 (top-left) draw. Any other
                // anchor still advances the line position.
                switch (align)
                {
                    case 17:
                    {
                        drawX = x + width / 2;
                        g.drawString(line, drawX, lineY + offsetY, align);
                        break;
                    }
                    case 20:
                    {
                        g.drawString(line, drawX, lineY + offsetY, align);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // Each line advances by font height + 1, so three lines in a 16-pixel font return
                // 51.
                lastLineY = lineY += g.getFont().getHeight() + 1;
                line = null;
                g.setClip(0, 0, 240, 320);
            }
        }
        // Total height of all lines, regardless of offsetY and clipping. Callers compare it with
        // the box height to decide whether to scroll.
        return lastLineY - y;
    }

    /**
     * 根据矩形数组{-, x, y, 宽, 高}显示换行文本
     */
    public static final int drawWrappedTextInBox(Graphics g, String text, int offsetY, int[] rect,
            int align)
    {
        // rect follows the textBox layout {-, x, y, width, height}; slot 0 is ignored.
        return drawWrappedText(g, text, offsetY, rect[1], rect[2], rect[3], rect[4], align);
    }

    public static final void setMessageText(String string)
    {
        // Centres the message at (120, 160), the one position that drawMessageAt treats as a
        // boxed, scrolling message.
        setMessage(string, 120, 160);
    }

    /**
     * 设置要显示的消息及其位置
     */
    public static final void setMessage(String string, int x, int y)
    {
        // Turns on showMessage, which several screens test both to draw the message and to wait
        // for a key before taking other input.
        messageText = string;
        showMessage = true;
        messageX = x;
        messageY = y;
    }

    public static final void drawMessage(Graphics g)
    {
        drawMessageAt(g, messageText, messageX, messageY);
    }

    /** 在屏幕中央显示消息 */
    public static final void drawCenteredMessage(Graphics g, String message)
    {
        drawMessageAt(g, message, 120, 160);
    }

    /** 显示消息；位于屏幕中央时画消息框，过长则滚动显示 */
    public static final void drawMessageAt(Graphics g, String message, int x, int y)
    {
        // Only the exact centre (120, 160) gets the panel and wrapping. Any other point draws a
        // single line with anchor 65 (baseline, horizontal centre).
        if (x == 120 && y == 160)
        {
            short[] infoRect = Layout.getRect((short)4, (short)2);
            // Panel from layout 4, rect 2, with three border colours; the last colour is the
            // innermost.
            drawPanel(g, infoRect, 0, new int[] {604242, 10878975, 4414433}, false, false,
                    false, false, 0);
            g.setColor(16777215);
            // Text narrower than the panel is drawn once, centred.
            if (Fonts.font.stringWidth(message) < infoRect[2])
            {
                g.drawString(message, infoRect[0] + (infoRect[2] >> 1),
                        infoRect[1] + (infoRect[3] >> 1) + Fonts.baselineOffset, 65);
            }
            else
            {
                // Longer text wraps centred and, when it is taller than the panel, rises 3 pixels
                // per draw. scrollOffset is shared by all boxed messages.
                int len = drawWrappedText(g, message, scrollOffset, infoRect[0], infoRect[1],
                        infoRect[2], infoRect[3], 17);
                if (len > infoRect[3])
                {
                    scrollOffset = scrollOffset - 3;
                }
                // Once the text has moved fully above the panel, it restarts at the panel height
                // and rises again from the bottom edge.
                if (-scrollOffset > len)
                {
                    scrollOffset = infoRect[3];
                }
            }
            return;
        }
        g.drawString(message, x, y + Fonts.baselineOffset, 65);
    }

    /**
     * Total item count across all pages: (pages - 1) * per-page + last. 12 items at 5 per page
     * give 2*5+2 = 12, and rows at or beyond this index do not exist.
     */
    private static int listLastIndex(byte[] list)
    {
        return (list[2] - 1) * list[3] + list[4];
    }

    /**
     * 绘制当前页的表格行，左侧为名称，右侧为附加文本
     */
    public static final void drawTableRows(Graphics g, byte[] list, String[][] text,
            short[][] textRects, short[] extraRect, int extraX, int extraY, int extraColor)
    {
        // An empty list draws nothing, unlike drawListRows, which shows a placeholder.
        if (list[2] <= 0)
        {
            return;
        }
        byte page = list[1];
        byte pageSize = list[3];
        String name = null;
        String extraText = null;
        // i is the row on the page and rowIndex the absolute row. Drawing stops at the first row
        // that does not exist on the last page.
        for (int i = 0; i < list[3]; i++)
        {
            short[] rect = textRects[i];
            int rowIndex = pageSize * page + i;
            if (rowIndex >= listLastIndex(list))
            {
                return;
            }
            // Types 1 to 3 show column 0 after its first space, which drops the id prefix the row
            // builders add. Types 2 and 3 also show column 1, right-aligned.
            if (list[6] == 1)
            {
                name = text[rowIndex][0];
                name = name.substring(name.indexOf(" ") + 1);
            }
            else if (list[6] == 2)
            {
                name = text[rowIndex][0];
                name = name.substring(name.indexOf(" ") + 1);
                extraText = text[rowIndex][1];
            }
            else if (list[6] == 3)
            {
                name = text[rowIndex][0];
                name = name.substring(name.indexOf(" ") + 1);
                extraText = text[rowIndex][1];
            }
            // Slot 0 is the position on the page. The selected row is drawn through
            // Util.drawText in the selected color; the others use plain drawString.
            if (i == list[0])
            {
                if (name != null)
                {
                    // Text is centred vertically. A 24-pixel row with a 16-pixel font starts 4
                    // pixels down.
                    Util.drawText(g, name, rect[0] + 3, rect[1] + (rect[3] - g.getFont().getHeight()) / 2, 20,
                            Palette.selectedTextColor, 0);
                }
                if (extraText != null)
                {
                    Util.drawText(g, extraText, rect[0] + rect[2] - 3, rect[1] + (rect[3] - g.getFont().getHeight()) / 2,
                            24, Palette.selectedTextColor, 0);
                }
            }
            else
            {
                g.setColor(Palette.textColor);
                if (name != null)
                {
                    g.drawString(name, rect[0] + 3, rect[1] + (rect[3] - g.getFont().getHeight()) / 2, 20);
                }
                if (extraText != null)
                {
                    g.drawString(extraText, rect[0] + rect[2] - 3, rect[1] + (rect[3] - g.getFont().getHeight()) / 2, 24);
                }
            }
        }
    }

    /**
     * 绘制一个填充矩形，并用指定颜色由内向外描边
     */
    public static final void drawPanel(Graphics g, short[] rect, int fillColor, int[] borderColors,
            boolean unused1, boolean unused2, boolean unused3, boolean unused4, int mode)
    {
        // The caller's colour is saved and restored at the end.
        int prevColor = g.getColor();
        g.setColor(fillColor);
        g.fillRect(rect[0], rect[1], rect[2], rect[3]);
        // Mode 1 fills a band over the middle half. For a 40-pixel panel, quarter is 10, so the
        // band starts 10 pixels down and is 20 tall.
        if (mode == 1)
        {
            g.setColor(2176408);
            int quarter = rect[3] / 4;
            g.fillRect(rect[0], rect[1] + quarter, rect[2], rect[3] - quarter * 2);
        }
        if (borderColors != null)
        {
            int borderCount = borderColors.length;
            // Borders grow outward one pixel per colour. The last colour is drawn on the panel
            // edge and the first colour forms the outermost ring.
            for (int i = 0; i < borderCount; i++)
            {
                g.setColor(borderColors[borderCount - i - 1]);
                g.drawRect(rect[0] - i, rect[1] - i, rect[2] + i * 2, rect[3] + i * 2);
            }
        }
        g.setColor(prevColor);
    }

    /**
     * 绘制当前页的列表行：选中框、图标和名称
     */
    public static final void drawListRows(Graphics g, byte[] list, String[][] listItems,
            short[][] textRects, short[][] iconRects, int[] imageIds)
    {
        // The caller's colour is restored at the end.
        int lastColor = g.getColor();
        // With no pages, a placeholder is drawn in the first text rect, if one is given.
        if (list[2] <= 0)
        {
            if (textRects != null)
            {
                g.setColor(16777215);
                drawTextAt(g, "\u7a7a", textRects[0], 65);
            }
        }
        else
        {
            // r walks the absolute indexes of the current page, and i is the row position on the
            // page that selects the rects.
            int listStart = list[1] * list[3];
            int listEnd = listStart + listPageSize(list) - 1;
            int i = 0;
            for (int r = listStart; r <= listEnd; r++)
            {
                // When text rects are given, the selected row gets icon 2000, drawn half an
                // icon-rect width to the left of that rect at its vertical centre. Otherwise its
                // icon rect is outlined, and for bagState it is also filled and outlined twice.
                if (listCursorIndex(list) == r)
                {
                    g.setColor(10878975);
                    if (textRects != null)
                    {
                        if (bagOpenedFromMenu)
                        {
                            if (iconRects != null)
                            {
                                short[] rect = iconRects[i];
                                Layout.drawIcon(g, 2000, rect[0] - rect[2] / 2, rect[1] + rect[3] / 2);
                            }
                        }
                        else if (iconRects != null)
                        {
                            short[] rect = iconRects[i];
                            Layout.drawIcon(g, 2000, rect[0] - rect[2] / 2, rect[1] + rect[3] / 2);
                        }
                    }
                    else if (iconRects != null)
                    {
                        short[] rect = iconRects[i];
                        if (list == bagState)
                        {
                            g.setColor(2854105);
                            g.fillRect(rect[0], rect[1], rect[2], rect[3]);
                            g.setColor(10675500);
                            g.drawRect(rect[0], rect[1], rect[2], rect[3]);
                            g.drawRect(rect[0] - 1, rect[1] - 1, rect[2] + 2, rect[3] + 2);
                        }
                        else
                        {
                            g.drawRect(rect[0], rect[1], rect[2], rect[3]);
                        }
                    }
                }
                // Icons are chosen by list identity: skill rows from playerData.slots, battle
                // items from Hero.stacksByKey, and bag rows through Hero.findItem. Any other list
                // draws frame -1.
                if (iconRects != null)
                {
                    int[] pos = computeTextAnchor(iconRects[i], 3);
                    short frameIndex = -1;
                    if (list == skillListState)
                    {
                        // 技能图标
                        int itemIndex = parseLeadingInt(listItems[r][0]);
                        Item item = playerData.slots[itemIndex];
                        frameIndex = item.getIcon();
                    }
                    else if (list == potionListState)
                    {
                        // 战斗物品图标
                        int itemIndex = parseLeadingInt(listItems[r][0]);
                        Item item = (Item)Hero.stacksByKey.get(String.valueOf(itemIndex));
                        frameIndex = item.getIcon();
                    }
                    else if (list == bagState)
                    {
                        // 背包物品图标
                        String key = (String)itemKeys.elementAt(r);
                        Item item = Hero.findItem(key);
                        frameIndex = item.getIcon();
                    }
                    GameCanvas.drawSprite(g, (byte) 2, frameIndex, pos[0], pos[1]);
                }
                if (textRects != null)
                {
                    short[] rect = textRects[i];
                    // Text from the first space onward is drawn, keeping the space itself. Rows
                    // without a space are drawn whole.
                    String text = listItems[r][0];
                    int splitIndex = text.indexOf(" ");
                    if (splitIndex != -1)
                    {
                        text = text.substring(splitIndex);
                    }
                    // i == list[0] marks the selected row on this page.
                    if (i == list[0])
                    {
                        Util.drawText(g, text, rect[0],
                                rect[1] + (rect[3] - g.getFont().getHeight()) / 2,
                                20, Palette.selectedTextColor, Palette.outlineColor);
                    }
                    else
                    {
                        Util.drawText(g, text, rect[0],
                                rect[1] + (rect[3] - g.getFont().getHeight()) / 2,
                                20, Palette.textColor, 0);
                    }
                    // 右侧显示价格等附加文本
                    if (list == shopListState || list == auxListState)
                    {
                        g.setColor(Palette.textColor);
                        drawTextAt(g, listItems[r][1], rect, 24);
                    }
                }
                i++;
            }
        }
        g.setColor(lastColor);
    }

    /** 更新当前界面 */
    public static final void update()
    {
        updateScreen(curScreen);
    }

    /** 绘制堆栈中的所有界面 */
    public static final void paint(Graphics g)
    {
        // An empty stack (stackTop -1) draws nothing.
        for (int i = 0; i <= stackTop; i++)
        {
            paintScreen(g, screenStack[i]);
        }
    }

    /**
     * 打开界面；若已在堆栈中则回到该层
     */
    public static final void pushScreen(int screen)
    {
        // Searches from the bottom of the stack; the first match becomes the top and everything
        // above it is dropped. Example: with stack {108, 112}, pushing 108 leaves {108}, with
        // curScreen 108 and prevScreen -1.
        boolean found = false;
        int i = 0;
        while (i <= stackTop)
        {
            if (screenStack[i] != screen)
            {
                i++;
                continue;
            }
            found = true;
            stackTop = i;
            curScreen = screenStack[stackTop];
            if (stackTop > 0)
            {
                prevScreen = screenStack[stackTop - 1];
            }
            else
            {
                prevScreen = -1;
            }
            break;
        }
        if (!found)
        {
            // A new screen goes on top. The array holds 15 levels, so a 16th level would index
            // past its end.
            prevScreen = curScreen;
            curScreen = screen;
            stackTop++;
            screenStack[stackTop] = curScreen;
        }
        // openScreen runs in both cases, so returning to a screen already on the stack prepares it
        // again.
        openScreen(curScreen);
    }

    public static final void returnToPrevious()
    {
        // Goes through pushScreen. If prevScreen is still on the stack, the stack is cut back to
        // it; otherwise it is pushed anew.
        pushScreen(prevScreen);
    }

    public static final void popScreenStack()
    {
        // Unlike pushScreen, this does not call openScreen, so the uncovered screen keeps its
        // state.
        prevScreen = curScreen;
        stackTop--;
        if (stackTop >= 0)
        {
            curScreen = screenStack[stackTop];
            return;
        }
        // An empty stack leaves curScreen at -1, which updateScreen and paintScreen ignore, and
        // stackTop is held at -1.
        curScreen = -1;
        if (stackTop < -1)
        {
            stackTop = -1;
        }
    }

    private static final void loadPanelImages()
    {
        // The title cursor restarts at entry 0 on every visit.
        menuState[0] = 0;
        // Images are loaded once and kept while non-null. updateTitleMenuInput releases panelImage when
        // leaving the menu, so it is reloaded on the next visit.
        if (panelImage == null)
        {
            panelImage = Util.loadImage("fenmian");
        }
        if (arrowImage == null)
        {
            arrowImage = Util.loadImage("jiantou");
            // 水平镜像的箭头
            arrowImageFlipped = Image.createImage(arrowImage, 0, 0, arrowImage.getWidth(),
                arrowImage.getHeight(), Sprite.TRANS_MIRROR);
        }
        // The flag is written only when readFlag reports it unset.
        if (!GameCanvas.readFlag("DS_RMS_SAVEMONEY", 1))
        {
            GameCanvas.writeFlag("DS_RMS_SAVEMONEY", 1);
        }
    }

    /**
     * 主菜单按键处理
     */
    private static final void updateTitleMenuInput()
    {
        // The exit entry takes effect one call later, before any list keys are read.
        if (exitPending)
        {
            GameCanvas.enterScene((byte)50);
            exitPending = false;
            if (Input.isPressed(131072))
            {
                exitPending = false;
            }
            return;
        }
        int result = handleListKeys(menuState);
        switch (result)
        {
            case -1:
            {
                switch (menuState[0])
                {
                    case 0:
                    {// 游戏开始
                        // Each entry pops the title screen first, so the next screen replaces it
                        // on the stack.
                        popScreenStack();
                        // Start and continue both divert to event 54 when validFlags[15] is set
                        // and progress[16] is not 1.
                        if (ContentLoader.validFlags[15] && GameCanvas.progress[16] != 1)
                        {
                            GameCanvas.playEvent((byte)54);
                            break;
                        }
                        GameCanvas.enterScene((byte)16);
                        break;
                    }
                    case 1:
                    {// 继续游戏
                        popScreenStack();
                        if (ContentLoader.validFlags[15] && GameCanvas.progress[16] != 1)
                        {
                            GameCanvas.playEvent((byte)54);
                            break;
                        }
                        // With the RMS_GAME_HH flag set, play resumes on the default map;
                        // otherwise stage 0 starts.
                        if (GameCanvas.readFlag("RMS_GAME_HH", 1))
                        {
                            GameCanvas.enterMap(GameCanvas.defaultMap);
                            break;
                        }
                        GameCanvas.startStage(0);
                        break;
                    }
                    case 2:
                    {
                        ContentLoader.openPlatformUrl();
                        break;
                    }
                    case 3:
                    {// 游戏关于
                        popScreenStack();
                        pushScreen(3);
                        break;
                    }
                    case 4:
                    {// 游戏帮助
                        popScreenStack();
                        pushScreen(1);
                        break;
                    }
                    case 5:
                    {// 游戏退出
                        exitPending = true;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
        if (curScreen != 0)
        {
            panelImage = null;
        }
    }

    private static final void drawTitleMenu(Graphics graphics)
    {
        // Only the selected entry is shown, anchored bottom-centre at (120, 310). The mirrored
        // arrow sits to its left (anchor 40, bottom-right at x 80) and the plain arrow to its
        // right (anchor 36, bottom-left at x 160).
        graphics.drawImage(panelImage, 120, 160, 3);
        Util.drawText(graphics, menuItems[menuState[0]], 120, 310, 33, 16776960,
            Palette.outlineColor);
        graphics.drawImage(arrowImageFlipped, 80, 308, 40);
        graphics.drawImage(arrowImage, 160, 308, 36);
    }

    private static final void resetTextScroll()
    {
        // The scroll starts at textBox[4] (280), so the text begins one box height down and rises
        // into view.
        Util.hideImage(GameCanvas.musicIcon);
        textBoxScroll = textBox[4];
    }

    private static final void updateBackKey()
    {
        // Back from help or about pops the screen and pushes the title menu (0), which runs
        // loadPanelImages again.
        if (Input.isPressed(131072))
        {
            popScreenStack();
            pushScreen(0);
        }
    }

    /**
     * 向上滚动显示帮助文本
     */
    private static final void drawHelpText(Graphics graphics)
    {
        graphics.setColor(16777215);
        // The offset drops by 3 before each draw and restarts at 280 once -textBoxScroll exceeds
        // the text height. A 400-pixel text therefore restarts after 227 draws, since 280 - 3 *
        // 227 = -401.
        int len = drawWrappedTextInBox(graphics, ContentLoader.helpLines[0], textBoxScroll -= 3,
            textBox, 20);
        if (-textBoxScroll > len)
        {
            textBoxScroll = textBox[4];
        }
    }

    /**
     * 向上滚动显示关于文本
     */
    private static final void drawAboutText(Graphics graphics)
    {
        graphics.setColor(16777215);
        // The about text uses its own box, but restarts at textBox[4] like the help text.
        int len = drawWrappedTextInBox(graphics, ContentLoader.aboutLines[0], textBoxScroll -= 3, new int[] {
            0, 5, 5, 230, 310}, 17);
        if (-textBoxScroll > len)
        {
            textBoxScroll = textBox[4];
        }
    }

    /**
     * 信息菜单标签按键处理
     */
    public static final void updateTabInput()
    {
        int result = handleListKeys(tabState);
        switch (result)
        {
            // Back enters scene 4 before the tab screen is popped.
            case -2:
            {
                GameCanvas.enterScene((byte)4);
                popScreenStack();
                break;
            }
            case -1:
            {
                // The tab screen is popped before the chosen screen is pushed, so the tabs do not
                // stay underneath it.
                popScreenStack();
                switch (tabState[0])
                {
                    case 0:
                    {// 属性
                        pushScreen(102);
                        break;
                    }
                    case 1:
                    {// 装备
                        pushScreen(104);
                        break;
                    }
                    case 2:
                    {// 物品
                        // The bag's shop key uses shopListState, so its page and cursor are zeroed
                        // here.
                        shopListState[1] = 0;
                        shopListState[0] = 0;
                        pushScreen(103);
                        // This is set after pushScreen, so openBag runs before the flag becomes
                        // true.
                        bagOpenedFromMenu = true;
                        break;
                    }
                    case 3:
                    {// 技能
                        pushScreen(105);
                        break;
                    }
                    case 4:
                    {// 任务
                        pushScreen(106);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                return;
            }
            default:
            {
                break;
            }
        }
    }

    public static final void drawTabs(Graphics g)
    {
        Layout.drawPart(g, 1, 1);
        g.setColor(10878975);
        // Each of the five tabs draws part 2 + p, or part 7 + p when selected, with its label in
        // rect 12 + p.
        for (int p = 0; p < 5; p++)
        {
            if (p == tabState[0])
            {
                Layout.drawPart(g, 1, 2 + p + 5);
                Layout.drawLabel(g, tabNames[p], 1, 12 + p, 20, Palette.activeTabColor, -1, 0);
            }
            else
            {
                Layout.drawPart(g, 1, 2 + p);
                Layout.drawLabel(g, tabNames[p], 1, 12 + p, 20, Palette.outlineColor, -1, 0);
            }
        }
    }

    /**
     * 打开属性界面
     */
    private static final void resetStatusList()
    {
        resetList(listState, GameCanvas.partySize, 0);
    }

    /**
     * 属性界面按键处理
     */
    private static final void updateStatusInput()
    {
        int result = handleListKeys(listState);
        // playerData follows the member cursor on every call, so drawCharacterStats shows the
        // selected member.
        short pid = GameCanvas.partyIds[listState[0]];
        setPlayerData((Hero)GameCanvas.getActor(pid));
        switch (result)
        {
            // Back returns to the tab screen 101.
            case -2:
            {
                popScreenStack();
                pushScreen(101);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * 显示角色属性
     */
    private static final void drawCharacterStats(Graphics g)
    {
        short[][] items = Layout.getRects((short)0);
        Layout.drawPart(g, 0, 1);
        Layout.drawPart(g, 0, 2);
        Layout.drawPart(g, 0, 10);
        Layout.drawPart(g, 0, 11);
        Layout.drawPart(g, 0, 12);
        Layout.drawPart(g, 0, 13);
        // 角色名
        short[] nameRect = Layout.getRect((short) 0, (short) 16);
        g.setColor(Palette.textColor);
        // Party id 0 gets part 23 and the first name; any other id gets part 24 and the second
        // name.
        if (GameCanvas.partyIds[listState[0]] == 0)
        {
            Layout.drawPart(g, 0, 23);
            g.drawString("\u4e54\u5cf0", nameRect[0] + nameRect[2] / 2, nameRect[1], 17);
        }
        else
        {
            Layout.drawPart(g, 0, 24);
            g.drawString("\u963f\u6731", nameRect[0] + nameRect[2] / 2, nameRect[1], 17);
        }
        Layout.drawPart(g, 0, 14);
        Layout.drawPart(g, 0, 15);
        Layout.drawPart(g, 0, 25);
        Layout.drawPart(g, 0, 7);
        Layout.drawPart(g, 0, 8);
        Layout.drawPart(g, 0, 9);
        Hero hero = playerData;
        drawTextAt(g, "\u7b49\u7ea7", Layout.getRect((short) 0, (short) 3), 65);
        // stats[16] is drawn under the first label. makeEquipResult compares this stat with an
        // item's attribute 2.
        drawTextAt(g, "" + hero.stats[16], Layout.getRect((short) 0, (short) 17), 65);
        drawTextAt(g, "\u4f53\u529b", Layout.getRect((short) 0, (short) 4), 65);
        drawTextAt(g, "\u5185\u529b", Layout.getRect((short) 0, (short) 5), 65);
        drawTextAt(g, "\u7ecf\u9a8c", Layout.getRect((short) 0, (short) 6), 65);
        drawTextAt(g, "\u653b\u51fb", Layout.getRect((short) 0, (short) 19), 65);
        drawTextAt(g, "" + hero.stats[5], Layout.getRect((short) 0, (short) 26), 65);
        drawTextAt(g, "\u9632\u5fa1", Layout.getRect((short) 0, (short) 20), 65);
        drawTextAt(g, "" + hero.stats[6], Layout.getRect((short) 0, (short) 27), 65);
        drawTextAt(g, "\u901f\u5ea6", Layout.getRect((short) 0, (short) 22), 65);
        drawTextAt(g, "" + hero.stats[0], Layout.getRect((short) 0, (short) 29), 65);
        drawTextAt(g, "\u66b4\u51fb", Layout.getRect((short) 0, (short) 21), 65);
        drawTextAt(g, "" + hero.stats[9], Layout.getRect((short) 0, (short) 28), 65);
        // 体力、内力、经验条
        drawHpBar(g, items[7], hero);
        drawMpBar(g, items[8], hero);
        drawExpBar(g, items[9], hero);
    }

    /** 初始化装备界面的列表 */
    public static final void loadCharacterMenus()
    {
        // The per-member arrays are dropped and rebuilt from partySize, so a change in the party
        // is picked up each time the screen opens.
        partyStates = null;
        partyCellStates = null;
        partyItemLists = null;
        currentCharState = new byte[8];
        resetList(listState, GameCanvas.partySize, 0);
        partyStates = new byte[GameCanvas.partySize][8];
        for (int i = 0; i < partyStates.length; i++)
        {
            // Each character's slot list holds the five slotLabels entries at 5 per page:
            // one page, one column.
            resetList(partyStates[i], Tables.slotCategories.length, 1);
            initList(partyStates[i], slotLabels.length, 5, (byte)-1, (byte)1);
        }
        // One candidate list per character and slot. buildEquipLists reads slots 0-4 here and in
        // partyItemLists, so Tables.slotCategories.length must be at least 5. The starting size of 5
        // items is replaced by updateListPage once the real candidates are known.
        partyCellStates = new byte[GameCanvas.partySize][Tables.slotCategories.length][8];
        for (int i = 0; i < partyCellStates.length; i++)
        {
            for (int j = 0; j < partyCellStates[i].length; j++)
            {
                initList(partyCellStates[i][j], 5, 3, (byte)-1, (byte)1);
            }
        }
        partyItemLists = new Vector[GameCanvas.partySize][Tables.slotCategories.length];
        // partyCellStates has to exist first, because buildEquipLists resizes each cell list
        // through updateListPage.
        buildEquipLists();
        currentChar = 0;
        currentCell = 0;
        // The screen opens on member 0, slot 0 and candidate row 0.
        listState[0] = currentChar;
        currentCharState = partyStates[currentChar];
        currentCharState[0] = 0;
        currentCellState = partyCellStates[currentChar][currentCell];
        currentCellState[0] = 0;
        setPlayerData((Hero)GameCanvas.getActor(GameCanvas.partyIds[listState[0]]));
    }

    /**
     * 装备界面按键处理
     */
    public static final void updateCharacterInput()
    {
        // Modal layers are checked in order: the equip-level message (confirm only), any other
        // message (any key), the candidate popup, then the slot list. Each layer returns before
        // the ones below it.
        if (levelMessageShown)
        {
            if (Input.isPressed(327680))
            {
                GameCanvas.playEvent((byte)35);
                levelMessageShown = false;
                showMessage = false;
                messageHasExit = false;
                Input.clear();
            }
            return;
        }
        if (showMessage)
        {
            if (Input.anyKeyPressed())
            {
                showMessage = false;
            }
            return;
        }
        if (candidatePopupOpen)
        {
            // Keys 4 and 8 switch to the next member even inside the popup, wrapping to 0, and
            // reset every candidate cursor of that member.
            if (Input.isPressed(4) || Input.isPressed(8))
            {
                listState[0]++;
                if (listState[0] >= listState[1])
                {
                    listState[0] = 0;
                }
                setPlayerData((Hero)GameCanvas.getActor(GameCanvas.partyIds[listState[0]]));
                currentChar = listState[0];
                currentCharState = partyStates[currentChar];
                for (int i = 0; i < partyCellStates[currentChar].length; i++)
                {
                    partyCellStates[currentChar][i][0] = 0;
                }
                currentCellState = partyCellStates[currentChar][currentCell];
                currentCellState[0] = 0;
            }
            // The cell list follows the slot under the slot cursor.
            currentCell = listCursorIndex(currentCharState);
            currentCellState = partyCellStates[currentChar][currentCell];
            int result = handleListInput(currentCellState);
            switch (result)
            {
                case -2:
                {
                    candidatePopupOpen = false;
                    break;
                }
                case -1:
                {
                    // 第一项为卸下当前装备
                    if (listCursorIndex(currentCellState) == 0)
                    {
                        // Unequips only when the slot holds an item (not -1), then rebuilds every
                        // list so names and candidate order reflect the change.
                        short pid = GameCanvas.partyIds[currentChar];
                        Hero hero = (Hero)GameCanvas.getActor(pid);
                        int slot = hero.equippedSlots[currentCell];
                        if (slot != -1)
                        {
                            hero.unequipItem(slot);
                            buildEquipLists();
                        }
                    }
                    else if (partyItemLists[currentChar][currentCell].size() > 0)
                    {
                        // Popup row k is element k - 1 of the slot's candidate keys, because row 0
                        // is the unequip entry.
                        String key = (String)partyItemLists[currentChar][currentCell]
                            .elementAt(listCursorIndex(currentCellState) - 1);
                        Item item = (Item)Hero.itemsById.get(key);
                        // An item can be worn only while fewer members wear it than copies exist.
                        // With 2 copies and 1 worn, it can still be equipped.
                        if (countEquippedBy(item) < item.getCount())
                        {
                            if (!playerData.equip(item))
                            {
                                short level = item.getAttr(2);
                                // setMessageText turns showMessage on; it is switched back off and
                                // levelMessageShown is used instead, so only confirm closes this
                                // message.
                                setMessageText("\u7b49\u7ea7\u4e0d\u591f\uff0c" + level + "\u7b49\u7ea7\u53ef\u7a7f");
                                showMessage = false;
                                levelMessageShown = true;
                            }
                            else
                            {
                                buildEquipLists();
                            }
                        }
                        else
                        {
                            // Every copy is already worn. This message closes on any key.
                            setMessageText("\u6b64\u88c5\u5907\u5df2\u5728\u89d2\u8272\u8eab\u4e0a");
                        }
                    }
                    // Confirm always closes the popup.
                    candidatePopupOpen = false;
                    return;
                }
                default:
                {
                    break;
                }
            }
            return;
        }
        // Key 32768 opens the equipment shop through event 23, and returnToEquipMenu makes the
        // shop's back key return here.
        if (Input.isPressed(32768))
        {
            shopListState[1] = 0;
            shopListState[0] = 0;
            GameCanvas.playEvent((byte)23);
            returnToEquipMenu = true;
        }
        // Codes 260 and 1032 cycle the member the same way as inside the popup.
        if (Input.isPressed(260) || Input.isPressed(1032))
        {
            listState[0]++;
            if (listState[0] >= listState[1])
            {
                listState[0] = 0;
            }
            setPlayerData((Hero)GameCanvas.getActor(GameCanvas.partyIds[listState[0]]));
            currentChar = listState[0];
            currentCharState = partyStates[currentChar];
            for (int i = 0; i < partyCellStates[currentChar].length; i++)
            {
                partyCellStates[currentChar][i][0] = 0;
            }
            currentCellState = partyCellStates[currentChar][currentCell];
            currentCellState[0] = 0;
        }
        int listResult = handleListInput(currentCharState);
        currentCell = listCursorIndex(currentCharState);
        currentCellState = partyCellStates[currentChar][currentCell];
        // While the popup is closed, the cell list is reset to page 0, row 0 on every call, so the
        // popup always opens at the unequip row.
        currentCellState[0] = 0;
        currentCellState[1] = 0;
        switch (listResult)
        {
            case -2:
            {
                // Back returns to the tab screen.
                popScreenStack();
                pushScreen(101);
                Input.clear();
                break;
            }
            case -1:
            {
                candidatePopupOpen = true;
                return;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * 绘制角色名称和属性
     */
    public static final void drawPartyMenu(Graphics g)
    {
        short[][] rects = Layout.getRects((short) 11);
        // Rects 2 to 5 of layout 11 get plain panels behind the four stat pairs.
        for (int i = 2; i <= 5; i++)
        {
            drawPanel(g, rects[i], 198955, null, false, false, false, false, 0);
        }
        Actor hero = playerData;
        g.setColor(Palette.textColor);
        drawTextAt(g, "\u653b\u51fb", Layout.getRect((short) 11, (short) 27), 65);
        drawTextAt(g, "" + hero.stats[5], Layout.getRect((short) 11, (short) 31), 65);
        drawTextAt(g, "\u9632\u5fa1", Layout.getRect((short) 11, (short) 28), 65);
        drawTextAt(g, "" + hero.stats[6], Layout.getRect((short) 11, (short) 32), 65);
        drawTextAt(g, "\u901f\u5ea6", Layout.getRect((short) 11, (short) 29), 65);
        drawTextAt(g, "" + hero.stats[0], Layout.getRect((short) 11, (short) 33), 65);
        drawTextAt(g, "\u66b4\u51fb", Layout.getRect((short) 11, (short) 30), 65);
        drawTextAt(g, "" + hero.stats[9], Layout.getRect((short) 11, (short) 34), 65);
        short[] nameRect = Layout.getRect((short) 11, (short) 23);
        g.setColor(Palette.textColor);
        // Same portrait and name choice as drawCharacterStats, based on party id 0 or any other
        // id.
        if (GameCanvas.partyIds[listState[0]] == 0)
        {
            Layout.drawPart(g, 11, 24);
            g.drawString("\u4e54\u5cf0", nameRect[0] + nameRect[2] / 2, nameRect[1], 17);
        }
        else
        {
            Layout.drawPart(g, 11, 25);
            g.drawString("\u963f\u6731", nameRect[0] + nameRect[2] / 2, nameRect[1], 17);
        }
        Layout.drawPart(g, 11, 21);
        Layout.drawPart(g, 11, 22);
        Layout.drawPart(g, 11, 26);
    }

    public static final void drawPartyItems(Graphics g)
    {
        Layout.drawPart(g, 11, 1);
        short[][] rects = Layout.getRects((short) 11);
        drawPartyMenu(g);
        // Five slot frames: part 11 + i for the selected slot and 6 + i for the others, each
        // followed by part 16 + i.
        for (int i = 0; i < 5; i++)
        {
            if (i != currentCharState[0])
            {
                Layout.drawPart(g, 11, 6 + i);
            }
            else
            {
                Layout.drawPart(g, 11, 11 + i);
            }
            Layout.drawPart(g, 11, 16 + i);
        }
        // 部位名称
        short[][] slotLabelRects = {rects[35], rects[36], rects[37], rects[38], rects[39]};
        drawTableRows(g, currentCharState, slotLabels, slotLabelRects, null, -1, -1, Palette.panelColor);
        // 当前装备名称
        short[][] slotItemRects = {rects[16], rects[20], rects[19], rects[18], rects[17]};
        // partySlotNames has one row per slot, so the label table and the name table both follow
        // currentCharState's cursor and page.
        drawTableRows(g, currentCharState, partySlotNames[currentChar], slotItemRects, null, -1, -1, Palette.textColor);
        if (playerData.equippedSlots[listCursorIndex(currentCharState)] != -1)
        {
            Hero.findItem(playerData.equippedSlots[listCursorIndex(currentCharState)] + "");
        }
        for (int i = 0; i < listPageSize(currentCharState); i++)
        {
            int slot = -1;
            switch (i + listPageOffset(currentCharState))
            {
                case 0:
                {
                    slot = 0;
                    break;
                }
                case 1:
                {
                    slot = 1;
                    break;
                }
                case 2:
                {
                    slot = 2;
                    break;
                }
                case 3:
                {
                    slot = 3;
                    break;
                }
                case 4:
                {
                    slot = 4;
                    break;
                }
                default:
                {
                    break;
                }
            }
            if (slot != -1)
            {
                String key = String.valueOf(playerData.equippedSlots[slot]);
                Hero.itemsById.get(key);
            }
        }
        // Overlays are drawn last, in this order: message, candidate popup, level message.
        if (showMessage)
        {
            drawMessage(g);
        }
        if (candidatePopupOpen)
        {
            drawCandidatePopup(g);
        }
        if (levelMessageShown)
        {
            drawMessage(g);
        }
    }

    /** 绘制选择装备的弹出框 */
    private static final void drawCandidatePopup(Graphics g)
    {
        short[][] rects = Layout.getRects((short) 15);
        // Panel in rect 1 of layout 15 with three borders.
        drawPanel(g, rects[1], Palette.panelColor, new int[] {4531466, 10291213, 8193032},
            false, false, false, false, 0);
        Layout.draw(g, 15, 5, 0, Palette.frameColor, -1, null, 0, 0);
        // candidateRowHeight (23) is the highlight's row pitch, so row 2 is drawn 46 pixels down.
        Layout.draw(g, 15, 2, 0, Palette.frameColor, -1, null, currentCellState[0] * candidateRowHeight, 0);
        Layout.draw(g, 15, 6, -1, Palette.frameColor, -1, null, 0, 0);
        Layout.draw(g, 15, 7, Palette.frameColor, -1, -1, null, currentCellState[0] * candidateRowHeight, 0);
        short[][] candidateRects = {rects[2], rects[4], rects[3]};
        // Candidate rows come from equipSlotNames for the selected slot, three per page, in rects
        // 2, 4 and 3.
        drawTableRows(g, partyCellStates[currentChar][listCursorIndex(currentCharState)],
            equipSlotNames[currentChar][listCursorIndex(currentCharState)], candidateRects, null, -1, -1, -1);
        Item item = null;
        if (partyItemLists[currentChar][currentCell].size() > 0)
        {
            int index = listCursorIndex(currentCellState);
            // Row k > 0 describes candidate k - 1. Row 0, the unequip entry, describes the first
            // candidate, which buildEquipLists places first when the member wears it.
            if (index > 0)
            {
                index--;
            }
            String key = (String)partyItemLists[currentChar][currentCell].elementAt(index);
            item = (Item)Hero.itemsById.get(key);
        }
        short[] rect = Layout.getRect((short) 15, (short) 5);
        if (item != null)
        {
            g.setColor(16777215);
            int len = drawWrappedText(g, item.getName() + '&' + item.getDesc(),
                textScroll, rect[0], rect[1], rect[2], rect[3], 20);
            if (len > rect[3])
            {
                // Long text waits until scrollCount passes 50, then rises 1 pixel per draw and
                // restarts at the box height after leaving view.
                if (scrollCount++ > 50)
                {
                    textScroll = textScroll - 1;
                }
            }
            if (-textScroll > len)
            {
                textScroll = rect[3];
            }
        }
        else
        {
            g.setColor(16777215);
            drawTextAt(g, "\u7a7a", rect, 65);
        }
        // All parts of layout 15 are drawn last, over the text.
        drawLayoutTable(g, 15);
    }

    /**
     * 按角色和部位整理可用的装备列表
     */
    private static final void buildEquipLists()
    {
        // One key list per member for each of the five categories.
        Vector[] weapon = new Vector[GameCanvas.partySize];
        Vector[] body = new Vector[GameCanvas.partySize];
        Vector[] feet = new Vector[GameCanvas.partySize];
        Vector[] head = new Vector[GameCanvas.partySize];
        Vector[] accessory = new Vector[GameCanvas.partySize];
        for (int i = 0; i < weapon.length; i++)
        {
            weapon[i] = new Vector();
        }
        for (int i = 0; i < body.length; i++)
        {
            body[i] = new Vector();
        }
        for (int i = 0; i < feet.length; i++)
        {
            feet[i] = new Vector();
        }
        for (int i = 0; i < head.length; i++)
        {
            head[i] = new Vector();
        }
        for (int i = 0; i < accessory.length; i++)
        {
            accessory[i] = new Vector();
        }
        // Every item is added for each member whose stats[32] passes canEquip, filed by category 0
        // to 4; other categories are skipped. Hashtable key order is unspecified, so the order of
        // items that are not worn is too.
        for (Enumeration e = Hero.itemsById.keys(); e.hasMoreElements();)
        {
            String key = (String)e.nextElement();
            Item equipItem = (Item)Hero.itemsById.get(key);
            for (int i = 0; i < GameCanvas.partySize; i++)
            {
                short partyId = GameCanvas.partyIds[i];
                Actor actor = GameCanvas.getActor(partyId);
                if (equipItem.canEquip(actor.stats[32]))
                {
                    // 已装备的物品排在最前
                    switch (equipItem.getCategory())
                    {
                        case 0:
                        {
                            if (isEquippedBy((Hero)actor, equipItem))
                            {
                                weapon[i].insertElementAt(key, 0);
                                break;
                            }
                            weapon[i].addElement(key);
                            break;
                        }
                        case 1:
                        {
                            if (isEquippedBy((Hero)actor, equipItem))
                            {
                                body[i].insertElementAt(key, 0);
                                break;
                            }
                            body[i].addElement(key);
                            break;
                        }
                        case 2:
                        {
                            if (isEquippedBy((Hero)actor, equipItem))
                            {
                                feet[i].insertElementAt(key, 0);
                                break;
                            }
                            feet[i].addElement(key);
                            break;
                        }
                        case 3:
                        {
                            if (isEquippedBy((Hero)actor, equipItem))
                            {
                                head[i].insertElementAt(key, 0);
                                break;
                            }
                            head[i].addElement(key);
                            break;
                        }
                        case 4:
                        {
                            if (isEquippedBy((Hero)actor, equipItem))
                            {
                                accessory[i].insertElementAt(key, 0);
                                break;
                            }
                            accessory[i].addElement(key);
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
        // Slot j of partyItemLists takes category j, so slot order equals category order.
        for (int i = 0; i < partyItemLists.length; i++)
        {
            for (int j = 0; j < partyItemLists[i].length; j++)
            {
                switch (j)
                {
                    case 0:
                    {
                        partyItemLists[i][j] = weapon[i];
                        break;
                    }
                    case 1:
                    {
                        partyItemLists[i][j] = body[i];
                        break;
                    }
                    case 2:
                    {
                        partyItemLists[i][j] = feet[i];
                        break;
                    }
                    case 3:
                    {
                        partyItemLists[i][j] = head[i];
                        break;
                    }
                    case 4:
                    {
                        partyItemLists[i][j] = accessory[i];
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
        // Slot names: the equipped item's name, or the empty placeholder when the slot is -1.
        partySlotNames = new String[GameCanvas.partySize][5][1];
        for (int i = 0; i < GameCanvas.partySize; i++)
        {
            short pid = GameCanvas.partyIds[i];
            Hero hero = (Hero)GameCanvas.getActor(pid);
            for (int j = 0; j < 5; j++)
            {
                int id = hero.equippedSlots[j];
                String key = String.valueOf(id);
                if (id != -1)
                {
                    partySlotNames[i][j][0] = Hero.findItem(key).getName();
                }
                else
                {
                    partySlotNames[i][j][0] = "\u7a7a";
                }
            }
        }
        // Candidate rows: the unequip entry plus one row per key. Example: two weapons, one worn,
        // give rows {unequip, worn, other}, and updateListPage then sets 3 rows on one page.
        equipSlotNames = new String[GameCanvas.partySize][5][][];
        for (int i = 0; i < GameCanvas.partySize; i++)
        {
            for (int j = 0; j < 5; j++)
            {
                equipSlotNames[i][j] = new String[partyItemLists[i][j].size() + 1][1];
                for (int k = 0; k < partyItemLists[i][j].size() + 1; k++)
                {
                    if (k == 0)
                    {
                        equipSlotNames[i][j][k][0] = "\u5378\u4e0b\u5f53\u524d\u88c5\u5907";
                    }
                    else
                    {
                        String key = (String)partyItemLists[i][j].elementAt(k - 1);
                        if (key != null)
                        {
                            equipSlotNames[i][j][k][0] = Hero.findItem(key).getName();
                        }
                        else
                        {
                            equipSlotNames[i][j][k][0] = "\u7a7a";
                        }
                    }
                }
                updateListPage(partyCellStates[i][j], equipSlotNames[i][j].length);
            }
        }
    }

    /**
     * 是否有任一角色装备了该物品
     */
    public static final boolean hasEquippedItem(Item item)
    {
        // Checks slots 0 to 4 of every member against the item id.
        int id = item.getId();
        for (int i = 0; i < GameCanvas.partySize; i++)
        {
            Hero hero = (Hero)GameCanvas.getActor(GameCanvas.partyIds[i]);
            if (hero.equippedSlots[0] == id || hero.equippedSlots[1] == id || hero.equippedSlots[2] == id
                || hero.equippedSlots[3] == id || hero.equippedSlots[4] == id)
            {
                return true;
            }
        }
        return false;
    }

    public static final boolean isEquippedBy(Hero hero, Item item)
    {
        // True when any of the hero's slots 0 to 4 holds the item id.
        int id = item.getId();
        if (hero.equippedSlots[0] != id && hero.equippedSlots[1] != id && hero.equippedSlots[2] != id
            && hero.equippedSlots[3] != id && hero.equippedSlots[4] != id)
        {
            return false;
        }
        return true;
    }

    /**
     * 返回装备了该物品的角色数
     */
    public static final int countEquippedBy(Item item)
    {
        // Counts members, not slots, so a member holding the id in two slots counts once. The bag
        // and equipment screens compare this count with getCount so each wearer keeps one copy.
        int result = 0;
        int id = item.getId();
        for (int i = 0; i < GameCanvas.partySize; i++)
        {
            Hero hero = (Hero)GameCanvas.getActor(GameCanvas.partyIds[i]);
            if (hero.equippedSlots[0] == id || hero.equippedSlots[1] == id || hero.equippedSlots[2] == id
                || hero.equippedSlots[3] == id || hero.equippedSlots[4] == id)
            {
                result++;
            }
        }
        return result;
    }

    private static final void openBag()
    {
        buildBagRows();
        // Bag tab 0 is the item bag.
        tabIndex = 0;
    }

    /**
     * 道具背包按键处理
     */
    private static final void updateBagInput()
    {
        // Code 1032 steps the tab forward and resets the cursor to row 0; reaching tab 1 swaps
        // this screen for the equipment bag 114.
        if (Input.isPressed(1032))
        {
            bagState[0] = 0;
            tabIndex++;
            if (tabIndex >= 3)
            {
                tabIndex = 0;
            }
            if (tabIndex == 1)
            {
                popScreenStack();
                pushScreen(114);
            }
            Input.clear();
        }
        // Layers after the tab key: the equip failure message (confirm only, event 35), any
        // message (any key), the shop key, the target popup, then the list.
        if (equipFailShown)
        {
            if (Input.isPressed(327680))
            {
                GameCanvas.playEvent((byte)35);
                messageHasExit = true;
                pendingQuitFlag = true;
                equipFailShown = false;
                showMessage = false;
                useItemMode = false;
                Input.clear();
            }
            return;
        }
        if (showMessage)
        {
            if (Input.anyKeyPressed())
            {
                showMessage = false;
            }
            return;
        }
        // Opens the item shop through event 24. shopFromBag makes the shop's back key return
        // to the bag.
        if (Input.isPressed(32768))
        {
            shopListState[1] = 0;
            shopListState[0] = 0;
            GameCanvas.playEvent((byte)24);
            shopFromBag = true;
        }
        if (useItemMode)
        {
            int result = handleListKeys(useTargetState);
            switch (result)
            {
                case -2:
                {
                    useItemMode = false;
                    break;
                }
                case -1:
                {
                    // Confirm in the popup is ignored when the bag is empty.
                    if (itemKeys.size() > 0)
                    {
                        String key = (String)itemKeys.elementAt(listCursorIndex(bagState));
                        Item item = Hero.findItem(key);
                        if (useTargetState[0] == useTargetNames.length - 1)
                        {
                            // 卖掉
                            if (countEquippedBy(item) < item.getCount())
                            {
                                // One copy is removed and half the price is paid, rounded down, so
                                // a price of 15 pays 7.
                                Hero.consumeItem(item, 1);
                                GameCanvas.partyHeroes[0].addMoney(item.getPrice() / 2);
                                buildBagRows();
                                useItemMode = false;
                            }
                            else
                            {
                                setMessageText("\u4e0d\u53ef\u5356\uff0c\u5df2\u7ecf\u88ab\u4f7f\u7528\u4e86\uff01");
                            }
                        }
                        else
                        {
                            // Entry i above the sell entry is party member i.
                            Hero hero = (Hero)GameCanvas.getActor(GameCanvas.partyIds[useTargetState[0]]);
                            // Only stackable items outside category 1 are used here; other items
                            // do nothing.
                            if (item.getType() == 1 && item.getCategory() != 1)
                            {
                                // A stack with no copies left closes the bag and opens the shop
                                // through event 24. shopFromEmptyBag brings the shop's back key
                                // here again.
                                if (item.getCount() <= 0)
                                {
                                    popScreenStack();
                                    shopFromEmptyBag = true;
                                    GameCanvas.playEvent((byte)24);
                                    Input.clear();
                                }
                                else
                                {
                                    // Uses one copy on the chosen member, then rebuilds the rows;
                                    // updateListPage may move the cursor back if the list shrank.
                                    hero.useItem(item, 1);
                                    buildBagRows();
                                    useItemMode = false;
                                }
                            }
                        }
                        return;
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
            return;
        }
        if (Input.isPressed(1) || Input.isPressed(2))
        {
            // Moving the cursor restarts the description from its top.
            textScroll = 0;
        }
        int result = handleListInput(bagState);
        switch (result)
        {
            case -2:
            {
                popScreenStack();
                bagOpenedFromMenu = false;
                // Back returns to the tab screen 101.
                pushScreen(101);
                break;
            }
            case -1:
            {
                Item item;
                if (itemKeys.size() > 0
                    && (item = Hero.findItem((String)itemKeys.elementAt(listCursorIndex(bagState)))) != null)
                {
                    boolean canUse = false;
                    // Type 0 items always open the target popup. Type 1 items open it only in
                    // category 0 or 3 and only while copies remain.
                    if (item.getType() == 0)
                    {
                        canUse = true;
                    }
                    else if (item.getType() == 1)
                    {
                        if (item.getCount() <= 0)
                        {
                            popScreenStack();
                            shopFromEmptyBag = true;
                            GameCanvas.playEvent((byte)24);
                            Input.clear();
                            canUse = false;
                        }
                        else if (item.getCategory() == 0 || item.getCategory() == 3)
                        {
                            canUse = true;
                        }
                    }
                    if (canUse)
                    {
                        // 打开使用对象选择框
                        useItemMode = true;
                        // One entry per member plus the sell entry.
                        int length = GameCanvas.partySize + 1;
                        resetList(useTargetState, length, 1);
                        useTargetNames = new String[length];
                        for (int i = 0; i < GameCanvas.partySize; i++)
                        {
                            Hero hero = (Hero)GameCanvas.getActor(GameCanvas.partyIds[i]);
                            useTargetNames[i] = "\u7ed9[" + hero.getName() + "]\u4f7f\u7528";
                        }
                        useTargetNames[useTargetNames.length - 1] = "\u5356\u6389";
                        // Each entry gets a row lineHeight + 1 tall, the rows stacked and centered
                        // on (120, 160). A final border row adds Fonts.padding left and right and
                        // lineHeight above and below. With 3 entries and lineHeight 16, the rows
                        // span 51 pixels from y 135, and the border starts at y 119 and is 83
                        // tall.
                        popupLayout = new int[useTargetNames.length + 1][5];
                        int maxWidth = -1;
                        for (int i = 0; i < useTargetNames.length; i++)
                        {
                            int widthName = Fonts.font.stringWidth(useTargetNames[i]);
                            if (widthName > maxWidth)
                            {
                                maxWidth = widthName;
                            }
                        }
                        int totalHeight = useTargetNames.length * (Fonts.lineHeight + 1);
                        int columnTopX = 120 - maxWidth / 2;
                        int columnTopY = 160 - totalHeight / 2;
                        for (int i = 0; i < useTargetNames.length; i++)
                        {
                            popupLayout[i][0] = -1;
                            popupLayout[i][1] = columnTopX;
                            popupLayout[i][2] = columnTopY + (Fonts.lineHeight + 1) * i;
                            popupLayout[i][3] = maxWidth;
                            popupLayout[i][4] = Fonts.lineHeight + 1;
                        }
                        int borderX = columnTopX - Fonts.padding;
                        int borderY = columnTopY - Fonts.lineHeight;
                        int borderWidth = maxWidth + Fonts.padding * 2;
                        int borderHeight = totalHeight + Fonts.lineHeight * 2;
                        popupLayout[popupLayout.length - 1][0] = -1;
                        popupLayout[popupLayout.length - 1][1] = borderX;
                        popupLayout[popupLayout.length - 1][2] = borderY;
                        popupLayout[popupLayout.length - 1][3] = borderWidth;
                        popupLayout[popupLayout.length - 1][4] = borderHeight;
                        break;
                    }
                    // No popup. A stack with no copies has already gone to the shop; any other
                    // item gets a message instead.
                    if (item.getCount() <= 0)
                    {
                        return;
                    }
                    setMessageText("\u6218\u6597\u5916\u4e0d\u53ef\u4f7f\u7528");
                }
                break;
            }
            default:
            {
                break;
            }
        }
        // Confirm on an empty bag opens the item shop, and shopFromEmptyBag makes its back key
        // return here.
        if (bagState[2] == 0 && Input.isPressed(327680))
        {
            shopFromEmptyBag = true;
            popScreenStack();
            GameCanvas.playEvent((byte)24);
            Input.clear();
        }
    }

    private static final void drawBag(Graphics g)
    {
        short[][] rects = Layout.getRects((short) 9);
        // Parts 1 to 9 of layout 9 form the frame. Parts 25 and 26 and the label colours mark the
        // item tab as active.
        for (int h = 0; h < 9; h++)
        {
            Layout.drawPart(g, 9, 1 + h);
        }
        Layout.drawPart(g, 9, 25);
        Layout.drawPart(g, 9, 26);
        g.setColor(Palette.activeTabColor);
        drawTextAt(g, "\u9053\u5177", Layout.getRect((short) 9, (short) 29), 65);
        g.setColor(Palette.outlineColor);
        drawTextAt(g, "\u88c5\u5907", Layout.getRect((short) 9, (short) 30), 65);
        Layout.draw(g, 9, 10, -1, Palette.frameColor, -1, null, 0, 0);
        // The highlight parts are offset 24 pixels per cursor row.
        Layout.draw(g, 9, 23, Palette.frameColor, -1, -1, null, bagState[0] * 24, 0);
        Layout.draw(g, 9, 28, -1, -1, -1, null, bagState[0] * 24, 0);
        short[][] rowRects = {rects[16], rects[17], rects[18], rects[19], rects[20]};
        short[][] iconRects = {rects[11], rects[12], rects[13], rects[14], rects[15]};
        drawListRows(g, bagState, itemRows, rowRects, iconRects, null);
        // 可叠加物品显示数量
        // Counts are drawn only for stackable items (type 1) on rows that exist. The size check
        // comes first, so findItem is not called past the end.
        int indexItem = bagState[1] * bagState[3];
        for (int i = 0; i < rowRects.length; i++, indexItem++)
        {
            Item item;
            if (indexItem < itemKeys.size()
                && (item = Hero.findItem((String)itemKeys.elementAt(indexItem))).getType() == 1)
            {
                drawTextAt(g, "" + item.getCount(), rowRects[i], 40);
            }
        }
        Layout.drawPart(g, 9, 31);
        Layout.drawLabel(g, GameCanvas.partyHeroes[0].getMoney() + "\u94f6\u4e24", 9, 32, 20, 65280, -1, 0);
        Item item = null;
        if (itemKeys.size() > 0)
        {
            item = Hero.findItem((String)itemKeys.elementAt(listCursorIndex(bagState)));
        }
        g.setColor(16777215);
        if (item != null)
        {
            StringBuffer sb = new StringBuffer();
            sb.append(item.getName());
            sb.append('&');
            Item current = Hero.findItem((String)itemKeys.elementAt(listCursorIndex(bagState)));
            // Stackable items get a count line between the name and the description.
            if (current.getType() == 1)
            {
                sb.append("\u6570\u91cf:" + current.getCount() + '&');
            }
            sb.append(item.getDesc());
            short[] rect = rects[9];
            int len = drawWrappedText(g, sb.toString(), textScroll, rect[0],
                rect[1], rect[2], rect[3], 20);
            // The text rises 1 pixel per draw, without the wait the shops use.
            textScroll--;
            if (-textScroll > len)
            {
                textScroll = rect[3];
            }
        }
        else
        {
            g.setColor(16777215);
            drawTextAt(g, "\u7a7a", rects[9], 65);
        }
        // The target popup draws its entries in the rects of layout 14; the selected entry uses
        // the selected colour.
        if (useItemMode)
        {
            short[][] popupRects = Layout.getRects((short) 14);
            short[][] targetRects = {popupRects[2], popupRects[3], popupRects[4]};
            drawPanel(g, popupRects[1], Palette.popupColor, new int[] {
                Palette.outlineColor, Palette.outlineColor, Palette.outlineColor}, false,
                false, false, false, 0);
            for (int i = 0; i < useTargetNames.length; i++)
            {
                short[] stringRect = targetRects[i];
                if (useTargetState[0] == i)
                {
                    g.setColor(Palette.selectedTextColor);
                }
                else
                {
                    g.setColor(Palette.textColor);
                }
                drawTextAt(g, useTargetNames[i], stringRect, 65);
            }
        }
        if (showMessage)
        {
            drawMessage(g);
        }
    }

    /**
     * 整理道具背包的物品键和名称
     */
    private static final void buildBagRows()
    {
        Vector consumableKeys = new Vector();
        Vector equipmentKeys = new Vector();
        Vector movieKeys = new Vector();
        Vector materialKeys = new Vector();
        Vector taskKeys = new Vector();
        Vector extraKeys = new Vector();
        Vector packageKeys = new Vector();
        // Stacks of categories 0, 2, 3 and 4 come first, in hash order, followed by category 1.
        // All other categories are left out.
        for (Enumeration e = Hero.stacksByKey.keys(); e.hasMoreElements();)
        {
            String key = (String)e.nextElement();
            Item item = (Item)Hero.stacksByKey.get(key);
            short category = item.getCategory();
            if (category != 0 && category != 3 && category != 2 && category != 4)
            {
                if (category == 1)
                {
                    packageKeys.addElement(key);
                }
                continue;
            }
            extraKeys.addElement(key);
        }
        itemKeys = new Vector();
        Vector[] sequence =
            {consumableKeys, equipmentKeys, movieKeys, materialKeys, taskKeys, extraKeys, packageKeys};
        for (int i = 0; i < sequence.length; i++)
        {
            Vector keys = sequence[i];
            for (int j = 0; j < keys.size(); j++)
            {
                itemKeys.addElement(keys.elementAt(j));
            }
        }
        // Names come from Hero.findItem, so every key here must resolve there.
        itemRows = new String[itemKeys.size()][1];
        for (int i = 0; i < itemRows.length; i++)
        {
            itemRows[i][0] = Hero.findItem((String)itemKeys.elementAt(i)).getName();
        }
        // updateListPage keeps the cursor where it can, so using an item does not send the bag
        // back to the top.
        updateListPage(bagState, itemKeys.size());
    }

    /**
     * 整理每个角色已学会的技能
     */
    private static final void buildSkillLists()
    {
        charSkillKeys = new Vector[GameCanvas.partySize];
        charSkillStates = new byte[GameCanvas.partySize][3];
        for (int i = 0; i < GameCanvas.partySize; i++)
        {
            int skillCount = 0;
            charSkillKeys[i] = new Vector();
            Hero hero = (Hero)GameCanvas.getActor(GameCanvas.partyIds[i]);
            // A slot counts as learned when it is non-null with a count above 0. Its slot index is
            // stored as a string key.
            for (int m = 0; m < hero.slots.length; m++)
            {
                if (hero.slots[m] != null && hero.slots[m].getCount() > 0)
                {
                    skillCount++;
                    charSkillKeys[i].addElement(String.valueOf(m));
                }
            }
            // Each member's skill list is a simple list with orientation 1 and no pages.
            resetList(charSkillStates[i], skillCount, 1);
        }
        // The screen opens on member 0.
        resetList(listState, GameCanvas.partySize, 0);
        listState[0] = 0;
        skillState = charSkillStates[listState[0]];
        setPlayerData((Hero)GameCanvas.getActor(GameCanvas.partyIds[listState[0]]));
    }

    private static final void updateSkillInput()
    {
        // Moves the member cursor with keys 4 and 8. Confirm and back are taken from the skill
        // list call below.
        handleListKeys(listState);
        setPlayerData((Hero)GameCanvas.getActor(GameCanvas.partyIds[listState[0]]));
        // skillState is reassigned only for members 0 and 1.
        if (Input.isPressed(4) || Input.isPressed(8))
        {
            if (listState[0] == 0)
            {
                skillState = charSkillStates[listState[0]];
                textScroll = 0;
            }
            else if (listState[0] == 1)
            {
                skillState = charSkillStates[listState[0]];
                textScroll = 0;
            }
        }
        if (Input.isPressed(1) || Input.isPressed(2))
        {
            textScroll = 0;
        }
        int result = handleListKeys(skillState);
        switch (result)
        {
            case -2:
            {
                // Back returns to the tab screen.
                popScreenStack();
                pushScreen(101);
                break;
            }
            case -1:
            {
                Vector keys = charSkillKeys[listState[0]];
                if (keys.size() > 0)
                {
                    // skillState[0] is already the absolute row, since the simple layout has no
                    // pages.
                    selectedSkillSlot = Integer.parseInt((String)keys.elementAt(skillState[0]));
                    // Confirm spends a skill point on the selected slot. The learned list is not
                    // rebuilt afterwards.
                    playerData.spendSkillPoint(selectedSkillSlot);
                    return;
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    private static final void drawSkillScreen(Graphics g)
    {
        short[][] rects = Layout.getRects((short) 12);
        Layout.drawPart(g, 12, 1);
        Layout.drawPart(g, 12, 5);
        Layout.drawPart(g, 12, 6);
        Layout.drawPart(g, 12, 7);
        Layout.drawPart(g, 12, 8);
        Layout.drawPart(g, 12, 9);
        Layout.drawPart(g, 12, 14);
        short[] nameRect = Layout.getRect((short) 12, (short) 4);
        g.setColor(Palette.textColor);
        // Party id 0 or any other id picks the portrait and name, as on the status screen.
        if (GameCanvas.partyIds[listState[0]] == 0)
        {
            Layout.drawPart(g, 12, 10);
            g.drawString("\u4e54\u5cf0", nameRect[0] + nameRect[2] / 2, nameRect[1], 17);
        }
        else
        {
            Layout.drawPart(g, 12, 11);
            g.drawString("\u963f\u6731", nameRect[0] + nameRect[2] / 2, nameRect[1], 17);
        }
        Layout.drawPart(g, 12, 2);
        Layout.drawPart(g, 12, 3);
        Layout.drawPart(g, 12, 12);
        // The highlight part moves 24 pixels per skill row.
        Layout.draw(g, 12, 23, -1, -1, -1, null, skillState[0] * 24, 0);
        Vector keys = charSkillKeys[listState[0]];
        // Up to four skills, with names in rects 19 to 22 and icons centred in rects 15 to 18.
        for (int i = 0; i < 4; i++)
        {
            short[] rect = rects[19 + i];
            if (i < keys.size())
            {
                Item item = playerData.slots[Integer.parseInt((String)keys.elementAt(i))];
                int[] iconPos = computeTextAnchor(rects[15 + i], 3);
                if (skillState[0] == i)
                {
                    g.setColor(Palette.selectedTextColor);
                    drawTextAt(g, item.getName(), rect, 36);
                }
                else
                {
                    g.setColor(Palette.textColor);
                    drawTextAt(g, item.getName(), rect, 36);
                }
                GameCanvas.drawSprite(g, (byte) 2, item.getIcon(), iconPos[0], iconPos[1]);
            }
        }
        short[] rect = rects[9];
        g.setColor(16777215);
        Item item = null;
        if (keys.size() > 0)
        {
            item = playerData.slots[Integer.parseInt((String)keys.elementAt(skillState[0]))];
        }
        if (item != null)
        {
            // The info line shows the count as the level, with a prefix once the count reaches
            // getMaxLevel.
            String infoText = "\u7b49\u7ea7" + item.getCount() + '&';
            if (item.getCount() >= item.getMaxLevel())
            {
                infoText = "\u5df2\u8fbe\u6700\u9ad8" + infoText;
            }
            int len = drawWrappedText(g, item.getName() + '&' + infoText + item.getDesc(),
                textScroll, rect[0], rect[1], rect[2], rect[3], 20);
            textScroll--;
            if (-textScroll > len)
            {
                textScroll = rect[3];
            }
        }
        else
        {
            drawTextAt(g, "\u7a7a", rect, 20);
        }
        short[] pointRect = rects[13];
        g.setColor(Palette.textColor);
        // stats[35] is printed after the label.
        drawTextAt(g, "\u6280\u80fd\u70b9\uff1a" + playerData.stats[35], pointRect, 65);
    }

    /**
     * 整理任务列表
     */
    private static final void buildTaskList()
    {
        Vector rows = new Vector();
        for (int i = 0; i < Hero.seenIds.size(); i++)
        {
            // seenIds holds decimal strings.
            int questId = Integer.parseInt((String)Hero.seenIds.elementAt(i));
            Vector col = new Vector();
            // questNames holds two strings per quest, at questId * 2 and questId * 2 + 1, so quest
            // 3 uses entries 6 and 7. The row-index prefix is dropped when the row is drawn.
            col.addElement(String.valueOf(i) + " " + GameCanvas.questNames[questId << 1]);
            col.addElement(" " + GameCanvas.questNames[(questId << 1) + 1]);
            String state = "";
            // States 1, 99 and 100 get a label; any other state leaves column 2 empty.
            switch (GameCanvas.questStates[questId])
            {
                case 1:
                {
                    state += "\u672a\u5b8c\u6210";
                    break;
                }
                case 99:
                {
                    state += "\u672a\u4ea4";
                    break;
                }
                case 100:
                {
                    state += "\u5df2\u4ea4";
                    break;
                }
                default:
                {
                    break;
                }
            }
            col.addElement(state);
            rows.addElement(col);
        }
        taskRows = toStringTable(rows);
        // Resizes taskState and restarts the text scroll.
        updateListPage(taskState, taskRows.length);
        textScroll = 0;
    }

    private static final void updateTaskInput()
    {
        int result = handleListInput(taskState);
        switch (result)
        {
            // Confirm and back both return to the tab screen.
            case -2:
            case -1:
            {
                popScreenStack();
                pushScreen(101);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    private static final void drawTaskScreen(Graphics g)
    {
        short[][] rects = Layout.getRects((short) 17);
        for (int h = 0; h < 10; h++)
        {
            Layout.drawPart(g, 17, 1 + h);
        }
        // The highlight part moves 24 pixels per row.
        Layout.draw(g, 17, 11, -1, -1, -1, null, taskState[0] * 24, 0);
        g.setColor(Palette.textColor);
        drawTextAt(g, "\u4efb\u52a1\u5217\u8868", rects[10], 65);
        short[][] rowRects = {rects[12], rects[13], rects[14], rects[15], rects[16]};
        // Rows show column 0 after its index prefix.
        drawListRows(g, taskState, taskRows, rowRects, null, null);
        short[] rect = rects[17];
        if (taskRows.length > 0)
        {
            g.setColor(16777215);
            byte cursorIndex = listCursorIndex(taskState);
            // The state (column 2) heads the quest text (column 1); it scrolls 1 pixel per frame
            // and restarts from the bottom.
            int len = drawWrappedText(g, taskRows[cursorIndex][2] + '&' + taskRows[cursorIndex][1],
                taskScroll, rect[0], rect[1], rect[2], rect[3], 20);
            taskScroll--;
            if (-taskScroll > len)
            {
                taskScroll = rect[3];
            }
            return;
        }
        drawTextAt(g, "\u7a7a", rect, 20);
    }

    public static final void openShop()
    {
        // Rows are built from shopTab before the screen opens.
        buildShopItemsForTab();
        textScroll = 0;
        GameCanvas.enterPosition(210, 200);
        // Opens GameCanvas.nextScreen through openScreen without pushing it on the stack.
        openScreen(GameCanvas.nextScreen);
    }

    public static final void buildBagShopRows()
    {
        Vector rows = new Vector();
        // Category 9 items, in the row format shared by the other shop builders: {"id name", "
        // price", " info"}.
        shopItems = Item.loadItems(9);
        for (int i = 0; i < shopItems.length; i++)
        {
            Item item = shopItems[i];
            Vector row = new Vector();
            row.addElement(String.valueOf(item.getId()) + " " + item.getName());
            row.addElement(" " + String.valueOf(item.getPrice()));
            row.addElement(" " + item.getInfo());
            rows.addElement(row);
        }
        shopRows = toStringTable(rows);
        // Only bagShopState is resized; shopRows is shared with the other shops.
        updateListPage(bagShopState, shopRows.length);
    }

    /**
     * 构建当前商品种类的商店项
     */
    public static final void buildShopItemsForTab()
    {
        Vector rows = new Vector();
        // shopTab is 9 by default and 10 after the battle action menu's shop entry.
        shopItems = Item.loadItems(shopTab);
        for (int i = 0; i < shopItems.length; i++)
        {
            Item item = shopItems[i];
            Vector row = new Vector();
            row.addElement(String.valueOf(item.getId()) + " " + item.getName());
            row.addElement(" " + String.valueOf(item.getPrice()));
            row.addElement(" " + item.getInfo());
            rows.addElement(row);
        }
        shopRows = toStringTable(rows);
        updateListPage(shopListState, shopRows.length);
    }

    /**
     * 商店购买按键处理
     */
    public static final void updateShopBuyInput()
    {
        // After a purchase, the success message holds until confirm or the 12th call (holdCounter
        // counts 0 to 11). The quantity popup then reopens and event 24 runs.
        if (buySucceeded)
        {
            if (holdCounter++ > 10 || Input.isPressed(327680))
            {
                buyPopupOpen = true;
                GameCanvas.playEvent((byte)24);
                buySucceeded = false;
                holdCounter = 0;
            }
            return;
        }
        // While the popup is open, key 2, pressed or held, raises the quantity up to 99, and key 1
        // lowers it down to 0. Key 2 wins when both are down.
        if (buyPopupOpen)
        {
            // 调整购买数量
            if (!Input.isPressed(2) && !Input.isHeld(2))
            {
                if (Input.isPressed(1) || Input.isHeld(1))
                {
                    buyQuantity--;
                    if (buyQuantity < 0)
                    {
                        buyQuantity = 0;
                    }
                }
            }
            else
            {
                buyQuantity++;
                if (buyQuantity > 99)
                {
                    buyQuantity = 99;
                }
            }
            if (Input.isPressed(327680) && buyQuantity > 0)
            {
                int price;
                // Half price divides the total, rounding down: price 15 times quantity 3 gives 45,
                // or 22 at half price.
                if (Actor.halfPrice)
                {
                    price = selectedShopItem.getPrice() * buyQuantity / 2;
                }
                else
                {
                    price = selectedShopItem.getPrice() * buyQuantity;
                }
                // Money comes from partyHeroes[0], and the price must not exceed it.
                if (price <= GameCanvas.partyHeroes[0].getMoney())
                {
                    GameCanvas.partyHeroes[0].addMoney(-price);
                    // Type 0 items get a new copy from their template for each unit; type 1 items
                    // are added to the stack once per unit.
                    for (int i = 0; i < buyQuantity; i++)
                    {
                        if (selectedShopItem.getType() == 0)
                        {
                            Hero.addItem(Item.createItem(selectedShopItem.getType(),
                                selectedShopItem.getTemplateId()));
                        }
                        else if (selectedShopItem.getType() == 1)
                        {
                            Hero.addStackable(selectedShopItem);
                        }
                    }
                    buyPopupOpen = false;
                    buySucceeded = true;
                }
                else
                {
                    // With too little money the shop is popped and event 28 runs. The popup flag
                    // stays set for when the shop is shown again.
                    buySucceeded = false;
                    popScreenStack();
                    GameCanvas.playEvent((byte)28);
                    buyPopupOpen = true;
                    Input.clear();
                }
                Input.clear();
                return;
            }
            // Back closes the popup without buying.
            if (Input.isPressed(131072))
            {
                buyPopupOpen = false;
                buySucceeded = false;
            }
            return;
        }
        if (Input.isPressed(1) || Input.isPressed(2))
        {
            // Moving the cursor restarts the description and its scroll wait.
            textScroll = 0;
            descScrollWait = 0;
        }
        int result = handleListInput(shopListState);
        switch (result)
        {
            case -2:
            {
                popScreenStack();
                // Back checks its return targets in this order and takes the first match, leaving
                // the flags of later targets set. fromMainMenu leads to event 25 (and is cleared),
                // shopFromBag to the bag, returnToActionMenu to screen 120 after popping one
                // more screen, shopFromEmptyBag to the bag, and anything else to scene 8.
                if (fromMainMenu)
                {
                    GameCanvas.playEvent((byte)25);
                    fromMainMenu = false;
                    return;
                }
                if (shopFromBag)
                {
                    GameCanvas.playEvent((byte)26);
                    pushScreen(103);
                    shopFromBag = false;
                    return;
                }
                if (returnToActionMenu)
                {
                    GameCanvas.playEvent((byte)26);
                    popScreenStack();
                    pushScreen(120);
                    returnToActionMenu = false;
                    Input.clear();
                    return;
                }
                if (shopFromEmptyBag)
                {
                    GameCanvas.playEvent((byte)26);
                    popScreenStack();
                    pushScreen(103);
                    shopFromEmptyBag = false;
                    Input.clear();
                    return;
                }
                GameCanvas.playEvent((byte)26);
                GameCanvas.enterScene((byte)8);
                break;
            }
            case -1:
            {
                // Confirm on a non-empty shop opens the popup at quantity 0 for the item under the
                // cursor.
                if (shopRows.length > 0)
                {
                    buyQuantity = 0;
                    buyPopupOpen = true;
                    selectedShopItem = shopItems[listCursorIndex(shopListState)];
                    return;
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    public static final void drawShopScreen(Graphics g)
    {
        Layout.drawPart(g, 8, 1);
        Layout.drawPart(g, 8, 2);
        Layout.drawPart(g, 8, 3);
        for (int p = 5; p <= 10; p++)
        {
            Layout.drawPart(g, 8, p);
        }
        g.setColor(16776960);
        Layout.drawLabel(g, shopTitle, 8, 4, 20, Palette.textColor, -1, 0);
        Layout.drawPart(g, 8, 27);
        // The highlight parts move 24 pixels per row.
        Layout.draw(g, 8, 11, Palette.frameColor, Palette.frameAccentColor, -1, null, 0, 0);
        Layout.draw(g, 8, 26, Palette.frameAccentColor, -1, -1, null, shopListState[0] * 24, 0);
        Layout.draw(g, 8, 22, -1, -1, -1, null, shopListState[0] * 24, 0);
        short[][] rects = Layout.getRects((short) 8);
        short[][] rowRects = {rects[17], rects[18], rects[19], rects[20], rects[21]};
        short[][] iconRects = {rects[12], rects[16], rects[15], rects[14], rects[13]};
        g.setFont(Fonts.font);
        // Rows show the name column and the right-aligned price column of shopRows.
        drawTableRows(g, shopListState, shopRows, rowRects, rects[4], -1, -1, -1);
        // Draws icons for the five rows, skipping rows past the list end. The icon rects are taken
        // in the order 12, 16, 15, 14, 13.
        for (int i = 0; i < 5; i++)
        {
            if (listPageOffset(shopListState) + i < listLastIndex(shopListState))
            {
                Item item = shopItems[listPageOffset(shopListState) + i];
                GameCanvas.drawSprite(g, (byte) 2, item.getIcon(), iconRects[i][0] + (iconRects[i][2] >> 1),
                        iconRects[i][1] + (iconRects[i][3] >> 1));
            }
        }
        Item item = null;
        if (shopItems.length > 0)
        {
            item = shopItems[listCursorIndex(shopListState)];
        }
        if (item != null)
        {
            short[] rect = Layout.getRect((short) 8, (short) 10);
            g.setColor(16777215);
            int len = drawWrappedText(g, item.getName() + '&' + item.getDesc(),
                textScroll, rect[0], rect[1], rect[2], rect[3], 20);
            // Text scrolls only when it is taller than the box and descScrollWait has passed 50.
            // Moving in the list resets both counters.
            if (len > rect[3] && descScrollWait++ > 50)
            {
                textScroll--;
            }
            if (-textScroll > len)
            {
                textScroll = rect[3];
            }
        }
        Layout.drawLabel(g, GameCanvas.partyHeroes[0].getMoney() + "\u94f6\u4e24", 8, 25, 20, 65280, -1, 0);
        // The animated icon alternates frames 0 and 1 every four draws and follows the cursor row
        // at 24 pixels per row.
        frameCounter++;
        if (frameCounter >= 8)
        {
            frameCounter = 0;
        }
        Layout.drawIcon(g, frameCounter / 4, 185, 90 + shopListState[0] * 24);
        g.setColor(16777215);
        // Half the price of the item under the cursor is drawn beside the icon.
        g.drawString(":" + item.getPrice() / 2, 188, 90 + shopListState[0] * 24, 20);
        // Popups are drawn over the shop.
        if (buyPopupOpen)
        {
            drawBuyPopup(g);
        }
        if (buySucceeded)
        {
            drawCenteredMessage(g, "\u8d2d\u4e70\u6210\u529f");
        }
    }

    public static final void openEquipShop()
    {
        // Category 8 items. buyQuantity is zeroed after the screen opens.
        buildEquipShopRows();
        textScroll = 0;
        openScreen(GameCanvas.nextScreen);
        buyQuantity = 0;
    }

    public static final void buildEquipShopRows()
    {
        Vector rows = new Vector();
        shopItems = Item.loadItems(8);
        for (int i = 0; i < shopItems.length; i++)
        {
            Item item = shopItems[i];
            Vector row = new Vector();
            row.addElement(String.valueOf(item.getId()) + " " + item.getName());
            row.addElement(" " + String.valueOf(item.getPrice()));
            row.addElement(" " + item.getInfo());
            rows.addElement(row);
        }
        shopRows = toStringTable(rows);
        updateListPage(shopListState, shopRows.length);
    }

    /**
     * 装备商店按键处理
     */
    public static final void updateEquipShopInput()
    {
        // Modal layers, in order: buy confirmation, purchase message, equipped message,
        // absent-member message, level message, equip done, equip offer. The list takes keys only
        // when none of them is active.
        if (buyMode)
        {
            if (Input.isPressed(327680))
            {
                // On confirm, the item is taken from the cursor rather than from an earlier
                // selection.
                selectedShopItem = shopItems[listCursorIndex(shopListState)];
                int price;
                if (Actor.halfPrice)
                {
                    price = selectedShopItem.getPrice() * buyQuantity / 2;
                }
                else
                {
                    price = selectedShopItem.getPrice() * buyQuantity;
                }
                if (price <= GameCanvas.partyHeroes[0].getMoney())
                {
                    GameCanvas.partyHeroes[0].addMoney(-price);
                    for (int i = 0; i < buyQuantity; i++)
                    {
                        if (selectedShopItem.getType() == 0)
                        {
                            // Each type 0 unit is a new item, so selectedShopItem ends as the last
                            // one created, which the equip offer later equips.
                            selectedShopItem = Item.createItem(selectedShopItem.getType(),
                                selectedShopItem.getTemplateId());
                            Hero.addItem(selectedShopItem);
                        }
                        else if (selectedShopItem.getType() == 1)
                        {
                            Hero.addStackable(selectedShopItem);
                        }
                    }
                    buyMode = false;
                    equipOfferShown = true;
                }
                else
                {
                    // With too little money the shop is popped and event 29 runs, with no offer.
                    equipOfferShown = false;
                    buyMode = false;
                    popScreenStack();
                    GameCanvas.playEvent((byte)29);
                }
                return;
            }
            if (Input.isPressed(131072))
            {
                // Back reruns openEquipShop through pushScreen, which rebuilds the rows and zeroes
                // buyQuantity.
                pushScreen(111);
                buyMode = false;
            }
            return;
        }
        if (buyMessageFlag)
        {
            if (Input.isPressed(327680))
            {
                // pushScreen(111) reruns openEquipShop and cuts the stack back to the shop if it
                // is stacked. popScreenStack then removes the top screen.
                pushScreen(111);
                buyMessageFlag = false;
                popScreenStack();
                Input.clear();
            }
            return;
        }
        if (equippedFlag)
        {
            if (Input.isPressed(327680))
            {
                pushScreen(111);
                popScreenStack();
                Input.clear();
                equippedFlag = false;
            }
            return;
        }
        if (heroAbsentFlag)
        {
            if (Input.isPressed(327680))
            {
                pushScreen(111);
                popScreenStack();
                Input.clear();
                heroAbsentFlag = false;
            }
            return;
        }
        // The level message offers the quick level-up (event 35) and leaves the shop open.
        if (levelMessageShown)
        {
            if (Input.isPressed(327680))
            {
                GameCanvas.playEvent((byte)35);
                levelMessageShown = false;
                equipOfferShown = false;
                Input.clear();
            }
            return;
        }
        if (equipDoneShown)
        {
            // Closes on confirm or on the 12th call, like the other success messages.
            if (holdCounter++ > 10 || Input.isPressed(327680))
            {
                pushScreen(111);
                equipDoneShown = false;
                equipOfferShown = false;
                popScreenStack();
                Input.clear();
                holdCounter = 0;
            }
            return;
        }
        // 购买后询问是否装备
        if (equipOfferShown)
        {
            if (Input.isPressed(327680))
            {
                // makeEquipResult picks the first member who can wear the item: -2 means no one,
                // -1 means the level is too low, and 0 means ready.
                int[] canEquip = makeEquipResult(selectedShopItem);
                if (canEquip != null)
                {
                    switch (canEquip[0])
                    {
                        case -2:
                        {
                            heroAbsentFlag = true;
                            break;
                        }
                        case -1:
                        {
                            Hero hero = (Hero)GameCanvas.getActor(canEquip[1]);
                            if (!hero.equip(selectedShopItem))
                            {
                                // As on the equipment screen: only confirm closes it.
                                setMessageText("\u7b49\u7ea7\u4e0d\u591f\uff0c"
                                    + selectedShopItem.getAttr(2) + "\u7b49\u7ea7\u53ef\u7a7f");
                                showMessage = false;
                                levelMessageShown = true;
                                break;
                            }
                            equipDoneShown = true;
                            break;
                        }
                        case 0:
                        {
                            // Case 0 has passed makeEquipResult's level check, so equip is called
                            // and equipDoneShown is set.
                            Hero hero = (Hero)GameCanvas.getActor(canEquip[1]);
                            hero.equip(selectedShopItem);
                            equipDoneShown = true;
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
                return;
            }
            // Back declines the offer and leaves the bought item unequipped.
            if (Input.isPressed(131072))
            {
                equipOfferShown = false;
                pushScreen(111);
                popScreenStack();
                Input.clear();
            }
            return;
        }
        // Confirm in the list opens the buy confirmation at quantity 1 and returns before the list
        // reads keys.
        if (Input.isPressed(327680))
        {
            buyMode = true;
            buyQuantity = 1;
            Input.clear();
            return;
        }
        if (Input.isPressed(1) || Input.isPressed(2))
        {
            textScroll = 0;
            descScrollWait = 0;
        }
        int result = handleListInput(shopListState);
        switch (result)
        {
            case -2:
            {
                popScreenStack();
                // Back checks in this order: in-game menu first (events 26 and 25); then
                // pendingReturnFlag and returnToEquipMenu, each popping once more and returning to
                // the equipment screen 104; otherwise scene 8.
                if (fromMainMenu)
                {
                    GameCanvas.playEvent((byte)26);
                    GameCanvas.playEvent((byte)25);
                    fromMainMenu = false;
                    return;
                }
                if (pendingReturnFlag)
                {
                    GameCanvas.playEvent((byte)26);
                    popScreenStack();
                    pushScreen(104);
                    Input.clear();
                    pendingReturnFlag = false;
                    return;
                }
                if (returnToEquipMenu)
                {
                    GameCanvas.playEvent((byte)26);
                    popScreenStack();
                    pushScreen(104);
                    Input.clear();
                    returnToEquipMenu = false;
                    return;
                }
                GameCanvas.playEvent((byte)26);
                GameCanvas.enterScene((byte)8);
                break;
            }
            case -1:
            {
                if (shopRows.length > 0)
                {
                    buyQuantity = 1;
                    if (listCursorIndex(shopListState) != 0 && listCursorIndex(shopListState) != 1)
                    {
                        selectedShopItem = shopItems[listCursorIndex(shopListState)];
                    }
                    Input.clear();
                    return;
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    public static final void drawEquipShopScreen(Graphics g)
    {
        // Parts 1 to 17 of layout 19 form the frame.
        for (int i = 0; i < 17; i++)
        {
            Layout.drawPart(g, 19, 1 + i);
        }
        Layout.drawLabel(g, "\u964d\u9f99\u795e\u5668", 19, 4, 20, Palette.textColor, -1, 0);
        Layout.draw(g, 19, 11, -1, Palette.outlineColor, -1, null, 0, 0);
        Layout.draw(g, 19, 25, Palette.outlineColor, -1, -1, null, shopListState[0] * 24, 0);
        Layout.draw(g, 19, 27, -1, -1, -1, null, shopListState[0] * 24, 0);
        short[][] rects = Layout.getRects((short) 19);
        short[][] rowRects = {rects[17], rects[18], rects[19], rects[20], rects[21]};
        short[][] iconRects = {rects[12], rects[13], rects[14], rects[15], rects[16]};
        drawTableRows(g, shopListState, shopRows, rowRects, rects[4], -1, -1, -1);
        for (int i = 0; i < 5; i++)
        {
            if (listPageOffset(shopListState) + i < listLastIndex(shopListState))
            {
                Item item = shopItems[listPageOffset(shopListState) + i];
                GameCanvas.drawSprite(g, (byte) 2, item.getIcon(), iconRects[i][0] + (iconRects[i][2] >> 1),
                        iconRects[i][1] + (iconRects[i][3] >> 1));
            }
        }
        Item item = null;
        if (shopItems.length > 0)
        {
            item = shopItems[listCursorIndex(shopListState)];
        }
        if (item != null)
        {
            short[] rect = Layout.getRect((short) 19, (short) 10);
            g.setColor(16777215);
            int len = drawWrappedText(g, item.getName() + '&' + item.getDesc(),
                textScroll, rect[0], rect[1], rect[2], rect[3], 20);
            if (len > rect[3] && descScrollWait++ > 50)
            {
                textScroll--;
            }
            if (-textScroll > len)
            {
                textScroll = rect[3];
            }
        }
        // The money shown here is playerData's.
        Layout.drawLabel(g, playerData.getMoney() + "\u94f6\u4e24", 19, 24, 20, 65280, -1, 0);
        Layout.drawPart(g, 19, 26);
        frameCounter++;
        if (frameCounter >= 8)
        {
            frameCounter = 0;
        }
        Layout.drawIcon(g, frameCounter / 4, 185, 90 + shopListState[0] * 24);
        g.setColor(16777215);
        g.drawString(":" + item.getPrice() / 2, 188, 90 + shopListState[0] * 24, 20);
        short[] okRect = Layout.getRect((short) 18, (short) 6);
        short[] cancelRect = Layout.getRect((short) 18, (short) 7);
        // The offer dialog and the buy dialog share layout 18 and its confirm and cancel rects.
        if (equipOfferShown)
        {
            Layout.drawPart(g, 18, 1);
            short[] textRect = Layout.getRect((short) 18, (short) 4);
            if (shopItems.length > 0)
            {
                item = shopItems[listCursorIndex(shopListState)];
            }
            if (item != null)
            {
                // The name is column 0 of shopRows after its id prefix.
                int index = shopRows[listCursorIndex(shopListState)][0].indexOf(" ");
                int end = shopRows[listCursorIndex(shopListState)][0].length();
                String itemName = shopRows[listCursorIndex(shopListState)][0].substring(index + 1, end);
                g.setColor(16777215);
                drawWrappedText(g, "\u606d\u559c\u60a8\u5df2\u62e5\u6709\u3010" + itemName
                    + "\u3011\uff0c\u7a7f\u6234\u540e\u60a8\u7684\u5c5e\u6027\u5c06\u5f97\u5230\u5927\u5e45\u5ea6\u63d0\u5347\u3002\u73b0\u5728\u662f\u5426\u88c5\u5907\uff1f",
                    10, textRect[0], textRect[1], textRect[2], textRect[3], 20);
                g.drawString("\u786e\u5b9a", okRect[0], okRect[1] + okRect[3], 36);
                g.drawString("\u53d6\u6d88", cancelRect[0] + cancelRect[2], cancelRect[1] + cancelRect[3], 40);
            }
        }
        if (buyMode)
        {
            Layout.drawPart(g, 18, 1);
            short[] textRect = Layout.getRect((short) 18, (short) 4);
            if (shopItems.length > 0)
            {
                item = shopItems[listCursorIndex(shopListState)];
            }
            if (item != null)
            {
                g.setColor(16777215);
                // The buy dialog shows both the full price and the halved price.
                drawWrappedText(g, item.getName() + '&' + item.getDesc(), 10, textRect[0], textRect[1],
                    textRect[2], textRect[3], 20);
                short[] priceRect = Layout.getRect((short) 18, (short) 8);
                short[] discountRect = Layout.getRect((short) 18, (short) 9);
                g.drawString("\u4ef7\u683c:" + item.getPrice(), priceRect[0], priceRect[1], 20);
                g.drawString("\u6298\u540e\u4ef7:" + item.getPrice() / 2, discountRect[0],
                    discountRect[1], 20);
                g.drawString("\u786e\u5b9a", okRect[0], okRect[1] + okRect[3], 36);
                g.drawString("\u53d6\u6d88", cancelRect[0] + cancelRect[2], cancelRect[1] + cancelRect[3], 40);
            }
        }
        if (buyMessageFlag)
        {
            drawCenteredMessage(g, "\u8d2d\u4e70\u6210\u529f");
        }
        if (heroAbsentFlag)
        {
            drawCenteredMessage(g, "\u5973\u4e3b\u89d2\u4e0d\u5728\u961f\u4f0d\u4e2d");
        }
        if (equippedFlag)
        {
            drawCenteredMessage(g, "\u6b64\u88c5\u5907\u5df2\u7a7f\u4e0a");
        }
        if (levelMessageShown)
        {
            drawMessage(g);
        }
    }

    public static final void openCategoryShop()
    {
        // The cursor is reset before the rows are built, because updateListPage keeps the old
        // position.
        shopListState[1] = 0;
        shopListState[0] = 0;
        buildCategoryShopRows();
        openScreen(GameCanvas.nextScreen);
        textScroll = 0;
    }

    private static void buildCategoryShopRows()
    {
        Vector rows = new Vector();
        // Items of GameCanvas.shopCategory.
        shopItems = Item.loadItems(GameCanvas.shopCategory);
        for (int i = 0; i < shopItems.length; i++)
        {
            Item item = shopItems[i];
            Vector row = new Vector();
            row.addElement(String.valueOf(item.getId()) + " " + item.getName());
            row.addElement(" " + String.valueOf(item.getPrice()));
            row.addElement(" " + item.getInfo());
            rows.addElement(row);
        }
        shopRows = toStringTable(rows);
        updateListPage(shopListState, shopRows.length);
    }

    private static final void updateCategoryShopInput()
    {
        // Modal flag: confirm or back clears it.
        if (tradeClosePending)
        {
            if (Input.isPressed(327680))
            {
                tradeClosePending = false;
                return;
            }
            if (Input.isPressed(131072))
            {
                tradeClosePending = false;
            }
            return;
        }
        if (buyPopupOpen)
        {
            // A frame with key 1 or 2 pressed or held only changes the quantity. Confirm and back
            // are read only when neither key is down.
            if (!Input.isPressed(2) && !Input.isHeld(2))
            {
                if (!Input.isPressed(1) && !Input.isHeld(1))
                {
                    if (Input.isPressed(327680) && buyQuantity > 0)
                    {
                        int price;
                        if (Actor.halfPrice)
                        {
                            price = selectedShopItem.getPrice() * buyQuantity / 2;
                        }
                        else
                        {
                            price = selectedShopItem.getPrice() * buyQuantity;
                        }
                        if (price <= GameCanvas.partyHeroes[0].getMoney())
                        {
                            GameCanvas.partyHeroes[0].addMoney(-price);
                            for (int i = 0; i < buyQuantity; i++)
                            {
                                if (selectedShopItem.getType() == 0)
                                {
                                    Hero.addItem(Item.createItem(selectedShopItem.getType(),
                                        selectedShopItem.getTemplateId()));
                                }
                                else if (selectedShopItem.getType() == 1)
                                {
                                    Hero.addStackable(selectedShopItem);
                                }
                            }
                            // Success closes the popup without a success message.
                            buyPopupOpen = false;
                        }
                        else
                        {
                            // Not enough money: type 0 items keep the shop open, setting
                            // moneyFailFlag and running event 29. Other types pop the shop, set
                            // shopClosedForMoney and run event 28.
                            if (selectedShopItem.getType() == 0)
                            {
                                moneyFailFlag = true;
                                GameCanvas.playEvent((byte)29);
                                buyPopupOpen = true;
                            }
                            else
                            {
                                popScreenStack();
                                shopClosedForMoney = true;
                                GameCanvas.playEvent((byte)28);
                                buyPopupOpen = true;
                            }
                            Input.clear();
                        }
                        return;
                    }
                    if (Input.isPressed(131072))
                    {
                        buyPopupOpen = false;
                    }
                }
                else
                {
                    buyQuantity--;
                    if (buyQuantity < 0)
                    {
                        buyQuantity = 0;
                        return;
                    }
                }
            }
            else
            {
                buyQuantity++;
                if (buyQuantity > 99)
                {
                    buyQuantity = 99;
                    return;
                }
            }
            return;
        }
        if (Input.isPressed(1) || Input.isPressed(2))
        {
            textScroll = 0;
        }
        int result = handleListInput(shopListState);
        switch (result)
        {
            case -2:
            {
                // Back pops the shop and enters scene 8.
                popScreenStack();
                GameCanvas.enterScene((byte)8);
                break;
            }
            case -1:
            {
                if (shopRows.length > 0)
                {
                    buyQuantity = 0;
                    buyPopupOpen = true;
                    selectedShopItem = shopItems[listCursorIndex(shopListState)];
                    return;
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    private static final void drawCategoryShopScreen(Graphics g)
    {
        // The same layout 8 frame as drawShopScreen, without the title label.
        Layout.drawPart(g, 8, 1);
        Layout.drawPart(g, 8, 2);
        Layout.drawPart(g, 8, 3);
        for (int p = 5; p <= 10; p++)
        {
            Layout.drawPart(g, 8, p);
        }
        g.setColor(16776960);
        Layout.drawPart(g, 8, 27);
        Layout.draw(g, 8, 11, Palette.frameColor, Palette.frameAccentColor, -1, null, 0, 0);
        Layout.draw(g, 8, 26, Palette.frameAccentColor, -1, -1, null, shopListState[0] * 24, 0);
        Layout.draw(g, 8, 22, -1, -1, -1, null, shopListState[0] * 24, 0);
        short[][] rects = Layout.getRects((short) 8);
        short[][] rowRects = {rects[17], rects[18], rects[19], rects[20], rects[21]};
        short[][] iconRects = {rects[12], rects[16], rects[15], rects[14], rects[13]};
        g.setFont(Fonts.font);
        drawTableRows(g, shopListState, shopRows, rowRects, rects[4], -1, -1, -1);
        for (int i = 0; i < 5; i++)
        {
            if (listPageOffset(shopListState) + i < listLastIndex(shopListState))
            {
                Item item = shopItems[listPageOffset(shopListState) + i];
                GameCanvas.drawSprite(g, (byte) 2, item.getIcon(), iconRects[i][0] + (iconRects[i][2] >> 1),
                        iconRects[i][1] + (iconRects[i][3] >> 1));
            }
        }
        Item item = null;
        if (shopItems.length > 0)
        {
            item = shopItems[listCursorIndex(shopListState)];
        }
        if (item != null)
        {
            short[] rect = Layout.getRect((short) 8, (short) 10);
            g.setColor(16777215);
            int len = drawWrappedText(g, item.getName() + '&' + item.getDesc(),
                textScroll, rect[0], rect[1], rect[2], rect[3], 20);
            if (len > rect[3] && descScrollWait++ > 50)
            {
                textScroll--;
            }
            if (-textScroll > len)
            {
                textScroll = rect[3];
            }
        }
        Layout.drawLabel(g, GameCanvas.partyHeroes[0].getMoney() + "\u94f6\u4e24", 8, 25, 20, 65280, -1, 0);
        frameCounter++;
        if (frameCounter >= 8)
        {
            frameCounter = 0;
        }
        Layout.drawIcon(g, frameCounter / 4, 185, 90 + shopListState[0] * 24);
        g.setColor(16777215);
        g.drawString(":" + item.getPrice() / 2, 188, 90 + shopListState[0] * 24, 20);
        if (buyPopupOpen)
        {
            drawBuyPopup(g);
        }
        if (buySucceeded)
        {
            drawCenteredMessage(g, "\u8d2d\u4e70\u6210\u529f");
        }
    }

    public static final void openMainMenu()
    {
        // The cursor restarts at the first entry.
        mainMenuState[0] = 0;
        openScreen(GameCanvas.nextScreen);
    }

    /**
     * 游戏菜单按键处理
     */
    public static final void updateMainMenuKeys()
    {
        // The max-level message holds the menu until confirm, which runs event 25.
        if (levelMaxFlag)
        {
            if (Input.isPressed(327680))
            {
                GameCanvas.playEvent((byte)25);
                levelMaxFlag = false;
            }
            return;
        }
        // Back runs event 26, enters scene 4 and pops the menu. The rest of this call still runs
        // on the menu's state.
        if (Input.isPressed(131072))
        {
            GameCanvas.playEvent((byte)26);
            GameCanvas.enterScene((byte)4);
            popScreenStack();
            fromMainMenu = false;
            Input.clear();
        }
        // Only moves the cursor here; confirm is read directly below.
        handleListInput(mainMenuState);
        if (Input.isPressed(327680))
        {
            switch (mainMenuState[0])
            {
                case 0:
                {// 至尊会员
                    GameCanvas.playEvent((byte)53);
                    break;
                }
                case 1:
                {// 降龙神器
                    shopListState[1] = 0;
                    shopListState[0] = 0;
                    GameCanvas.playEvent((byte)23);
                    fromMainMenu = true;
                    break;
                }
                case 2:
                {// 天龙圣丹
                    // Sets the item shop's category and title before event 24 opens it.
                    shopTab = 9;
                    shopTitle = "\u5929\u9f99\u5723\u4e39";
                    shopListState[1] = 0;
                    shopListState[0] = 0;
                    GameCanvas.playEvent((byte)24);
                    fromMainMenu = true;
                    break;
                }
                case 3:
                {// 快速升级
                    // The quick level-up needs stats[16] of partyHeroes[0] to be below 60;
                    // otherwise the max-level message is shown.
                    if (GameCanvas.partyHeroes[0].stats[16] < 60)
                    {
                        GameCanvas.playEvent((byte)20);
                        break;
                    }
                    levelMaxFlag = true;
                    break;
                }
                case 4:
                {// 战龙在野
                    // This entry runs event 21 only when validFlags[0] is set.
                    if (ContentLoader.validFlags[0])
                    {
                        GameCanvas.playEvent((byte)21);
                    }
                    break;
                }
                case 5:
                {// 通宝钱庄
                    GameCanvas.playEvent((byte)32);
                    break;
                }
                case 6:
                {// 游戏音乐
                    // Toggles music and shows or hides GameCanvas.musicIcon to match.
                    GameCanvas.musicOn = !GameCanvas.musicOn;
                    if (GameCanvas.musicOn)
                    {
                        Util.showImage(GameCanvas.musicIcon);
                        break;
                    }
                    Util.hideImage(GameCanvas.musicIcon);
                    break;
                }
                case 7:
                {// 退出游戏
                    GameCanvas.playEvent((byte)26);
                    quitPending = true;
                    // Money is copied into GameCanvas.savedMoney and the flag written before
                    // leaving.
                    GameCanvas.savedMoney = playerData.getMoney();
                    GameCanvas.writeFlag("DS_RMS_SAVEMONEY", 1);
                    popScreenStack();
                    break;
                }
                default:
                {
                    break;
                }
            }
            Input.clear();
        }
        // Quit takes effect in the same call: scene 2 is entered right after the switch.
        if (quitPending)
        {
            GameCanvas.enterScene((byte)2);
            quitPending = false;
            if (Input.isPressed(131072))
            {
                quitPending = false;
            }
            return;
        }
    }

    public static final void drawMainMenuItems(Graphics g)
    {
        short[][] rects = Layout.getRects((short) 16);
        short[][] entryRects =
            {rects[3], rects[4], rects[5], rects[6], rects[7], rects[8], rects[9], rects[10]};
        Layout.draw(g, 16, 1, -1, -1, -1, null, 0, 0);
        Layout.drawLabel(g, "\u516b\u90e8\u5929\u9f99", 16, 2, 20, Palette.textColor, Palette.outlineColor, 0);
        g.setColor(Palette.textColor);
        drawTextAt(g, "\u786e\u5b9a", rects[16], 36);
        drawTextAt(g, "\u53d6\u6d88", rects[15], 40);
        Layout.draw(g, 16, 11, -1, Palette.outlineColor, -1, null, 0, 0);
        // The highlight part moves rowHeight (22) pixels per entry.
        Layout.draw(g, 16, 12, Palette.highlightColor, -1, -1, null, mainMenuState[0] * rowHeight, 0);
        // All eight entries are drawn, the selected one in colour 16711680 and the others in
        // 16776960.
        for (int i = 0; i < mainMenuNames.length; i++)
        {
            if (i == mainMenuState[0])
            {
                Util.drawText(g, mainMenuNames[i][0], entryRects[i][0],
                    entryRects[i][1] + (entryRects[i][3] - g.getFont().getHeight()) / 2, 20, 16711680, 0);
            }
            else
            {
                Util.drawText(g, mainMenuNames[i][0], entryRects[i][0],
                    entryRects[i][1] + (entryRects[i][3] - g.getFont().getHeight()) / 2, 20, 16776960, 0);
            }
        }
        // Part 25 shows on the first entry only while Actor.halfPrice is false.
        if (mainMenuState[0] == 0 && !Actor.halfPrice)
        {
            Layout.drawPart(g, 16, 25);
        }
        if (levelMaxFlag)
        {
            drawCenteredMessage(g, "\u7b49\u7ea7\u5df2\u6ee1");
        }
        g.setColor(16777215);
        // Entry 6 shows the music state beside it.
        if (mainMenuState[0] == 6)
        {
            Util.drawText(g, GameCanvas.musicOn ? " \u5f00" : " \u5173", rects[13][0], rects[13][1], 20, 0, 16777215);
        }
        Layout.draw(g, 16, 14, -1, -1, -1, null, mainMenuState[0] * rowHeight, 0);
    }

    public static final void setPlayerData(Hero newPlayerData)
    {
        // Most screens take the member to show from playerData, so callers set it whenever the
        // member cursor moves.
        playerData = newPlayerData;
    }

    /**
     * 打开战斗行动菜单
     */
    private static final void resetActionMenu()
    {
        // pendingAction stays null until an action is chosen; the action screens set it just
        // before popping.
        pendingAction = null;
        actionMenuState[0] = 0;
    }

    private static final void updateActionMenuInput()
    {
        int result = handleListKeys(actionMenuState);
        switch (result)
        {
            case -1:
            {
                // Each choice pops the action menu. Attack sets pendingAction and leaves; the
                // other choices push screen 121, screen 122 or the battle shop 113.
                switch (actionMenuState[0])
                {
                    case 0:
                    {// 攻
                        pendingAction = Sprites.DIRECTION_DELTAS;
                        popScreenStack();
                        return;
                    }
                    case 1:
                    {// 技
                        popScreenStack();
                        pushScreen(121);
                        return;
                    }
                    case 2:
                    {// 物
                        popScreenStack();
                        pushScreen(122);
                        return;
                    }
                    case 3:
                    {// 商
                        popScreenStack();
                        // The battle shop uses shopTab 10 and its own title.
                        shopTab = 10;
                        shopTitle = "\u8fdc\u7a0b\u7075\u836f";
                        Input.clear();
                        shopListState[1] = 0;
                        shopListState[0] = 0;
                        pushScreen(113);
                        return;
                    }
                    default:
                    {
                        return;
                    }
                }
            }
            default:
            {
                break;
            }
        }
    }

    private static final void drawActionMenu(Graphics g)
    {
        drawPartyMenuItems(g);
    }

    public static final void drawTitleText(Graphics g, String message)
    {
        // Text drawn at the top-left of layout 7, rect 10.
        short[] rect = Layout.getRect((short) 7, (short) 10);
        g.setColor(16777215);
        Util.drawText(g, message, rect[0], rect[1], 20, 16777215, 0);
    }

    private static final void drawHeroPanel(Graphics g)
    {
        Layout.draw(g, 6, 1, 1582187, 0, -1, null, 0, 0);
    }

    public static final void drawHeroMenu(Graphics g)
    {
        drawHeroPanel(g);
    }

    /**
     * 绘制所有角色的体力和内力
     */
    public static final void drawPartyStats(Graphics g)
    {
        short[][] rects = Layout.getRects((short) 6);
        // Member i uses parts 2 + 3i to 4 + 3i, bars in rects 3 + 3i and 4 + 3i, and value text in
        // rects 9 + 2i and 10 + 2i. Member 1 therefore uses parts 5 to 7, bars 6 and 7, and text
        // rects 11 and 12.
        for (int i = 0; i < GameCanvas.partySize; i++)
        {
            Hero hero = (Hero)GameCanvas.getActor(GameCanvas.partyIds[i]);
            Layout.draw(g, 6, 2 + i * 3, -1, -1, -1, null, 0, 0);
            Layout.draw(g, 6, 3 + i * 3, -1, -1, -1, null, 0, 0);
            Layout.draw(g, 6, 4 + i * 3, -1, -1, -1, null, 0, 0);
            drawHpBar(g, rects[3 + i * 3], hero);
            drawMpBar(g, rects[4 + i * 3], hero);
            // Current/max pairs stats[1]/stats[2] and stats[3]/stats[4], the same pairs the bars
            // scale.
            Layout.drawText(g, "" + hero.stats[1] + '/' + hero.stats[2], rects[9 + 2 * i], 1);
            Layout.drawText(g, "" + hero.stats[3] + '/' + hero.stats[4], rects[10 + 2 * i], 1);
        }
    }

    /**
     * 绘制战斗行动按钮
     */
    public static final void drawActionButtons(Graphics g, byte[] list, int unused)
    {
        // Four buttons: part i + 5 for the selected one and part i + 1 for the others. Only
        // list[0] is read.
        for (int i = 0; i < 4; i++)
        {
            if (i == list[0])
            {
                Layout.drawPart(g, 5, i + 5);
            }
            else
            {
                Layout.drawPart(g, 5, i + 1);
            }
        }
    }

    public static final void drawSkillList(Graphics g)
    {
        short[][] rects = Layout.getRects((short) 7);
        short[][] iconRects = {rects[2], rects[3], rects[4], rects[5]};
        short[][] rowRects = {rects[6], rects[7], rects[8], rects[9]};
        // Rows go in rects 6 to 9 with icons in rects 2 to 5. The selected row's column 1 goes to
        // the title line and column 2 to the info line.
        drawListRows(g, skillListState, skillRows, rowRects, iconRects, null);
        if (skillRows.length > 0)
        {
            String[] row = skillRows[listCursorIndex(skillListState)];
            drawTitleText(g, "\u8017\u6c14\uff1a" + row[1]);
            drawInfoLine(g, row[2]);
        }
    }

    public static final void drawPotionList(Graphics g)
    {
        short[][] rects = Layout.getRects((short) 7);
        short[][] iconRects = {rects[2], rects[3], rects[4], rects[5]};
        short[][] rowRects = {rects[6], rects[7], rects[8], rects[9]};
        // Same layout as the skill list, with the stack count as the title value.
        drawListRows(g, potionListState, potionRows, rowRects, iconRects, null);
        if (potionRows.length > 0)
        {
            String[] row = potionRows[listCursorIndex(potionListState)];
            drawTitleText(g, "\u6570\u91cf\uff1a" + row[1]);
            drawInfoLine(g, row[2]);
        }
    }

    /**
     * 绘制购买数量对话框
     */
    public static final void drawBuyPopup(Graphics graphics)
    {
        short[][] rects = Layout.getRects((short) 10);
        drawPanel(graphics, rects[1], 4531466,
            new int[] {Palette.highlightColor, Palette.highlightColor, Palette.highlightColor},
            false, false, false, false, 0);
        for (int i = 4; i <= 8; i++)
        {
            Layout.draw(graphics, 10, i, 0, -1, -1, null, 0, 0);
        }
        Item item = selectedShopItem;
        short[] buyTitleRect = rects[4];
        graphics.setColor(Palette.textColor);
        drawTextAt(graphics, "\u8d2d\u4e70", buyTitleRect, 20);
        drawTextAt(graphics, item.getName(), buyTitleRect, 24);
        drawTextAt(graphics, "\u4e2a", rects[5], 24);
        // Both totals use the list price: quantity 3 at price 15 shows 45 and 22.
        drawTextAt(graphics, "\u603b\u4ef7:" + buyQuantity * item.getPrice(), rects[6], 20);
        drawTextAt(graphics, "\u6298\u4ef7:" + buyQuantity * item.getPrice() / 2, rects[13], 20);
        // The owned count comes from the item found under the shop item's id, or 0 when there is
        // none.
        Item stackItem = Hero.findItem(String.valueOf(item.getId()));
        int ownedCount = 0;
        if (stackItem != null)
        {
            ownedCount = stackItem.getCount();
        }
        drawTextAt(graphics, "\u73b0\u6709:" + ownedCount, rects[7], 20);
        drawTextAt(graphics, String.valueOf(buyQuantity), rects[10], 20);
        drawTextAt(graphics, String.valueOf(GameCanvas.partyHeroes[0].getMoney()), rects[8], 17);
        drawTextAt(graphics, "\u786e\u5b9a", rects[2], 36);
        drawTextAt(graphics, "\u53d6\u6d88", rects[3], 40);
        // All parts of layout 10 are drawn last.
        drawLayoutTable(graphics, 10);
    }

    public static final void drawInfoLine(Graphics g, String text)
    {
        short[] rect = Layout.getRect((short) 6, (short) 8);
        Layout.drawPart(g, 6, 8);
        g.setColor(Palette.selectedTextColor);
        // Wraps the text to the rect's width with Fonts.lineHeight spacing.
        Util.drawParagraph(g, text, rect[0], rect[1], rect[2], Fonts.lineHeight);
    }

    public static final void drawPartyAll(Graphics g)
    {
        drawHeroMenu(g);
        drawPartyStats(g);
    }

    public static final void drawPartyMenuItems(Graphics g)
    {
        drawPartyAll(g);
        // The action buttons follow actionMenuState's cursor.
        drawActionButtons(g, actionMenuState, -1);
    }

    public static final void drawBattleSkillMenu(Graphics g)
    {
        drawHeroMenu(g);
        drawSkillList(g);
    }

    public static final void drawBattlePotionMenu(Graphics g)
    {
        drawHeroMenu(g);
        drawPotionList(g);
    }

    private static final void resetSkillAction()
    {
        // Clears any earlier action and rebuilds the skill rows for playerData.
        pendingAction = null;
        buildSkillRows();
    }

    /**
     * 整理战斗中可用的技能列表
     */
    public static final void buildSkillRows()
    {
        Vector rows = new Vector();
        Item[] items = playerData.slots;
        for (int i = 0; i < items.length; i++)
        {
            Item item = items[i];
            // Only slots with a count above 0 are listed, and the row prefix is the slot index.
            if (item != null && item.getCount() > 0)
            {
                Vector row = new Vector();
                row.addElement(i + " " + item.getName());
                row.addElement(" " + item.getAttr(9));
                row.addElement(" " + item.getInfo());
                rows.addElement(row);
            }
        }
        skillRows = toStringTable(rows);
        // initListWithSlot puts the cursor back on the first row each time the screen opens.
        initListWithSlot(skillListState, skillRows.length, 4, (byte)-1, (byte)2, 2);
    }

    private static final void updateBattleSkillInput()
    {
        // Any movement key zeroes Util.pressCount.
        if (Input.isPressed(4) || Input.isPressed(8) || Input.isPressed(1) || Input.isPressed(2))
        {
            Util.pressCount = 0;
        }
        int r = handleListInput(skillListState);
        switch (r)
        {
            case -2:
            {
                // Back returns to the action menu 120.
                popScreenStack();
                pushScreen(120);
                break;
            }
            case -1:
            {
                if (skillRows.length > 0)
                {
                    byte cursor = listCursorIndex(skillListState);
                    selectedSkillId = parseLeadingInt(skillRows[cursor][0]);
                    // When canCast refuses, the list stays open.
                    if (playerData.canCast(selectedSkillId))
                    {
                        Item item = playerData.slots[selectedSkillId];
                        // pendingAction is {1, template id, attr 3, attr 4, attr 5, slot}; element
                        // 0 is 1 here and 2 in updatePotionInput.
                        pendingAction = new int[] {
                            1, item.getTemplateId(), item.getAttr(3), item.getAttr(4),
                            item.getAttr(5), selectedSkillId};
                        popScreenStack();
                    }
                    return;
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    private static final void drawBattleSkillScreen(Graphics g)
    {
        drawBattleSkillMenu(g);
    }

    private static final void resetPotionAction()
    {
        pendingAction = null;
        buildPotionList();
    }

    /**
     * 整理战斗中可用的物品列表
     */
    private static void buildPotionList()
    {
        Vector commonRows = new Vector();
        Vector selectedRows = new Vector();
        for (Enumeration e = Hero.stacksByKey.keys(); e.hasMoreElements();)
        {
            String key = (String)e.nextElement();
            Item item = (Item)Hero.stacksByKey.get(key);
            Vector row = new Vector();
            // The row prefix is the stack key, which updatePotionInput parses to a number and
            // formats back, so the keys must be plain decimal numbers.
            row.addElement(key + " " + item.getName());
            row.addElement(" " + String.valueOf(item.getCount()));
            row.addElement(" " + item.getInfo());
            short category = item.getCategory();
            // Only categories 0 and 2 reach the battle list.
            if (category != 0 && category != 2)
            {
                if (category == 1)
                {
                    selectedRows.addElement(row);
                }
                continue;
            }
            commonRows.addElement(row);
        }
        potionRows = toStringTable(commonRows);
        // Keeps the cursor where it can.
        updateListPage(potionListState, potionRows.length);
    }

    private static final void updatePotionInput()
    {
        if (Input.isPressed(4) || Input.isPressed(8) || Input.isPressed(1) || Input.isPressed(2))
        {
            Util.pressCount = 0;
        }
        int r = handleListInput(potionListState);
        switch (r)
        {
            case -2:
            {
                popScreenStack();
                pushScreen(120);
                break;
            }
            case -1:
            {
                if (potionRows.length > 0)
                {
                    byte cursor = listCursorIndex(potionListState);
                    Item item = (Item)Hero.stacksByKey.get(String.valueOf(parseLeadingInt(potionRows[cursor][0])));
                    // pendingAction is {2, item id, attr 2, attr 4, attr 5, 0}.
                    pendingAction = new int[] {
                        2, item.getId(), item.getAttr(2), item.getAttr(4), item.getAttr(5), 0};
                    popScreenStack();
                    return;
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    private static final void drawPotionListScreen(Graphics g)
    {
        drawBattlePotionMenu(g);
    }

    /**
     * 将vector转换为字符串数组
     */
    public static final String[] vectorToStringArray(Vector vector)
    {
        // Each element is cast to String, so any other type throws ClassCastException.
        String[] result = new String[vector.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = (String)vector.elementAt(i);
        }
        return result;
    }

    /**
     * 将元素为Vector的Vector转换为二维字符串数组，并清空原Vector
     */
    public static final String[][] toStringTable(Vector vector)
    {
        String[][] result = new String[vector.size()][];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = vectorToStringArray((Vector)vector.elementAt(i));
        }
        // Only the outer vector is cleared; the row vectors are left as they are.
        vector.removeAllElements();
        return result;
    }

    /**
     * 解析字符串中第一个空格前的数字
     */
    private static int parseLeadingInt(String text)
    {
        try
        {
            // "12 Name" gives 12. A string with no space makes substring throw, which is not
            // caught here; a non-numeric prefix returns 0.
            return Integer.parseInt(text.substring(0, text.indexOf(" ")), 10);
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
            return 0;
        }
    }

    public static final void drawCharacterEntry(Graphics g, short id, Actor guide, int frame, boolean loopFrame)
    {
        short[] selRect = null;
        short[][] items = getSpriteRect(id);
        int leftPartIndex = 0;
        int rightPartIndex = 0;
        int loopPartIndex = 0;
        // Ids 2 and 3 draw parts 1 and 2 and animate part 5; other ids draw part 0 only and
        // animate part 0.
        switch (id)
        {
            case 2:
            {
                leftPartIndex = 1;
                rightPartIndex = 2;
                loopPartIndex = 5;
                break;
            }
            case 3:
            {
                leftPartIndex = 1;
                rightPartIndex = 2;
                loopPartIndex = 5;
                break;
            }
            default:
            {
                break;
            }
        }
        // When the layout has more than one rect, frame number frame of sprite set 1 is drawn at
        // the anchor-65 point of rect 6 for ids 2 and 3.
        if (items.length > 1)
        {
            if (id == 2)
            {
                selRect = items[6];
            }
            else if (id == 3)
            {
                selRect = items[6];
            }
            int[] pos = computeTextAnchor(selRect, 65);
            GameCanvas.drawSprite(g, (byte)1, frame, pos[0], pos[1]);
        }
        for (int i = leftPartIndex; i <= rightPartIndex; i++)
        {
            Layout.drawPart(g, id, i);
        }
        if (loopFrame)
        {
            // The looping part is shifted down by animOffset for this draw only and moved back
            // afterwards, giving offsets 0, 1, 2, 3, 4 and then 0 again.
            items[loopPartIndex][1] += animOffset;
            Layout.drawPart(g, id, loopPartIndex);
            items[loopPartIndex][1] -= animOffset;
            if (animOffset++ > 3)
            {
                animOffset = 0;
            }
        }
    }

    public static final short[][] getSpriteRect(short spriteTableIdx)
    {
        return Layout.getRects(spriteTableIdx);
    }

    /**
     * 打开界面时的初始化
     */
    private static void openScreen(int screen)
    {
        // Every screen starts with its description scroll at 0, and each case then builds the
        // lists that screen reads. Unknown ids do nothing.
        textScroll = 0;
        switch (screen)
        {
            case 0:
                loadPanelImages();
                return;
            case 1:
                resetTextScroll();
                return;
            case 3:
                resetTextScroll();
                return;
            case 101:
                // The tab screen needs no setup.
                return;
            case 102:
                resetStatusList();
                return;
            case 103:
                openBag();
                return;
            case 104:
                loadCharacterMenus();
                return;
            case 105:
                buildSkillLists();
                return;
            case 106:
                buildTaskList();
                return;
            case 107:
                openCategoryShop();
                return;
            case 108:
                openMainMenu();
                return;
            case 111:
                openEquipShop();
                return;
            case 112:
                openShop();
                return;
            case 113:
                openBattleShop();
                return;
            case 114:
                openEquipBag();
                return;
            case 115:
                openBagShop();
                break;
            case 120:
                resetActionMenu();
                return;
            case 121:
                resetSkillAction();
                return;
            case 122:
                resetPotionAction();
                return;
            default:
                break;
        }
    }

    /**
     * 界面的按键处理
     */
    private static void updateScreen(int screen)
    {
        // One input handler per screen id. Ids without a case, such as -1 after the stack empties,
        // do nothing.
        switch (screen)
        {
            case 0:
                updateTitleMenuInput();
                return;
            case 1:
                updateBackKey();
                return;
            case 3:
                updateBackKey();
                return;
            case 101:
                updateTabInput();
                return;
            case 102:
                updateStatusInput();
                return;
            case 103:
                updateBagInput();
                return;
            case 104:
                updateCharacterInput();
                return;
            case 105:
                updateSkillInput();
                return;
            case 106:
                updateTaskInput();
                return;
            case 107:
                updateCategoryShopInput();
                return;
            case 108:
                updateMainMenuKeys();
                return;
            case 111:
                updateEquipShopInput();
                return;
            case 112:
                updateShopBuyInput();
                return;
            case 113:
                updateBattleShopInput();
                return;
            case 114:
                updateEquipBagInput();
                return;
            case 115:
                updateBagShopInput();
                break;
            case 120:
                updateActionMenuInput();
                return;
            case 121:
                updateBattleSkillInput();
                return;
            case 122:
                updatePotionInput();
                return;
            default:
                break;
        }
    }

    /**
     * 界面的绘制
     */
    private static void paintScreen(Graphics g, int screen)
    {
        // One draw method per screen id, called for each screen on the stack.
        switch (screen)
        {
            case 0:
                drawTitleMenu(g);
                return;
            case 1:
                drawHelpText(g);
                return;
            case 3:
                drawAboutText(g);
                return;
            case 101:
                drawTabs(g);
                return;
            case 102:
                drawCharacterStats(g);
                return;
            case 103:
                drawBag(g);
                return;
            case 104:
                drawPartyItems(g);
                return;
            case 105:
                drawSkillScreen(g);
                return;
            case 106:
                drawTaskScreen(g);
                return;
            case 107:
                drawCategoryShopScreen(g);
                return;
            case 108:
                drawMainMenuItems(g);
                return;
            case 111:
                drawEquipShopScreen(g);
                return;
            case 112:
                drawShopScreen(g);
                return;
            case 113:
                drawBattleShopScreen(g);
                return;
            case 114:
                drawEquipBag(g);
                break;
            case 120:
                drawActionMenu(g);
                return;
            case 121:
                drawBattleSkillScreen(g);
                return;
            case 122:
                drawPotionListScreen(g);
                return;
            default:
                break;
        }
    }

    /**
     * 整理装备背包的物品键和名称
     */
    private static final void buildEquipBagRows()
    {
        Vector weapons = new Vector();
        Vector armors = new Vector();
        Vector accessories = new Vector();
        Vector quest = new Vector();
        Vector banned = new Vector();
        Vector materials = new Vector();
        Vector special = new Vector();
        for (Enumeration keys = Hero.itemsById.keys(); keys.hasMoreElements();)
        {
            String key = (String) keys.nextElement();
            Item item = (Item) Hero.itemsById.get(key);
            // Items of categories 0 to 4 are kept and grouped in that order; other categories are
            // dropped.
            switch (item.getCategory())
            {
                case 0:
                {
                    weapons.addElement(key);
                    continue;
                }
                case 1:
                {
                    armors.addElement(key);
                    continue;
                }
                case 2:
                {
                    accessories.addElement(key);
                    continue;
                }
                case 3:
                {
                    quest.addElement(key);
                    continue;
                }
                case 4:
                {
                    banned.addElement(key);
                    continue;
                }
                default:
                {
                    continue;
                }
            }
        }
        itemKeys = new Vector();
        Vector[] categories = {weapons, armors, accessories, quest, banned, materials, special};
        for (int n = 0; n < categories.length; n++)
        {
            Vector cat = categories[n];
            for (int i = 0; i < cat.size(); i++)
            {
                itemKeys.addElement(cat.elementAt(i));
            }
        }
        itemRows = new String[itemKeys.size()][1];
        for (int i = 0; i < itemRows.length; i++)
        {
            itemRows[i][0] = Hero.findItem((String) itemKeys.elementAt(i)).getName();
        }
        // Shares bagState with the item bag; updateListPage keeps the cursor where it can.
        updateListPage(bagState, itemKeys.size());
    }

    private static void openEquipBag()
    {
        buildEquipBagRows();
        // Resets the wait counter that drawCandidatePopup uses before its text scrolls, and closes any
        // target popup.
        scrollCount = 0;
        useItemMode = false;
    }

    /**
     * 装备背包按键处理
     */
    private static void updateEquipBagInput()
    {
        // Code 260 steps the tab back; reaching tab 0 swaps this screen for the item bag 103.
        if (Input.isPressed(260))
        {
            bagState[0] = 0;
            tabIndex--;
            if (tabIndex < 0)
            {
                tabIndex = 2;
            }
            if (tabIndex == 0)
            {
                popScreenStack();
                pushScreen(103);
            }
            shopListState[1] = 0;
            shopListState[0] = 0;
            Input.clear();
        }
        if (equipFailShown)
        {
            if (Input.isPressed(327680))
            {
                GameCanvas.playEvent((byte)35);
                messageHasExit = true;
                pendingQuitFlag = true;
                equipFailShown = false;
                showMessage = false;
                useItemMode = false;
                Input.clear();
            }
            return;
        }
        if (showMessage)
        {
            if (Input.anyKeyPressed())
            {
                showMessage = false;
            }
            return;
        }
        if (useItemMode)
        {
            int result = handleListKeys(useTargetState);
            switch (result)
            {
                case -2:
                    useItemMode = false;
                    break;
                case -1:
                    if (itemKeys.size() > 0)
                    {
                        String key = (String) itemKeys.elementAt(listCursorIndex(bagState));
                        Item item = Hero.findItem(key);
                        if (useTargetState[0] == useTargetNames.length - 1)
                        {
                            // 卖掉
                            if (countEquippedBy(item) < item.getCount())
                            {
                                Hero.consumeItem(item, 1);
                                GameCanvas.partyHeroes[0].addMoney(item.getPrice() / 2);
                                buildEquipBagRows();
                                useItemMode = false;
                            }
                            else
                            {
                                setMessageText("\u4e0d\u53ef\u5356\uff0c\u5df2\u7ecf\u88ab\u4f7f\u7528\u4e86\uff01");
                            }
                        }
                        else
                        {
                            Hero hero = (Hero) GameCanvas.getActor(GameCanvas.partyIds[useTargetState[0]]);
                            // Type 0 items are equipped. The member must pass canEquip, must not
                            // already wear the item, and a free copy must remain.
                            if (item.getType() == 0)
                            {
                                if (item.canEquip(hero.stats[32]))
                                {
                                    if (isEquippedBy(hero, item))
                                    {
                                        setMessageText("\u6b64\u88c5\u5907\u5df2\u7ecf\u7a7f\u4e0a\u4e86\uff01");
                                    }
                                    else if (countEquippedBy(item) < item.getCount())
                                    {
                                        // A failed equip moves the message to the equipFailShown
                                        // layer, which needs confirm.
                                        if (!hero.equip(item))
                                        {
                                            short level = item.getAttr(2);
                                            setMessageText("\u7b49\u7ea7\u4e0d\u591f\uff0c" + level
                                                + "\u7b49\u7ea7\u53ef\u7a7f");
                                            equipFailShown = true;
                                            showMessage = false;
                                        }
                                        else
                                        {
                                            setMessageText("\u6210\u529f\u7a7f\u4e0a\u88c5\u5907\uff01");
                                            useItemMode = false;
                                        }
                                    }
                                    else
                                    {
                                        setMessageText("\u6b64\u88c5\u5907\u5df2\u88ab\u4f7f\u7528\uff01");
                                    }
                                }
                                else
                                {
                                    setMessageText("\u89d2\u8272\u4e0d\u5339\u914d");
                                }
                            }
                            else if (item.getType() == 1 && item.getCategory() != 1)
                            {
                                if (item.getCount() <= 0)
                                {
                                    popScreenStack();
                                    shopFromEmptyBag = true;
                                    GameCanvas.playEvent((byte)24);
                                    Input.clear();
                                }
                                else
                                {
                                    hero.useItem(item, 1);
                                    buildEquipBagRows();
                                    useItemMode = false;
                                }
                            }
                        }
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        int result = handleListInput(bagState);
        switch (result)
        {
            case -2:
                popScreenStack();
                bagOpenedFromMenu = false;
                pushScreen(101);
                break;
            case -1:
                if (itemKeys.size() > 0)
                {
                    String key = (String) itemKeys.elementAt(listCursorIndex(bagState));
                    Item item = Hero.findItem(key);
                    if (item != null)
                    {
                        boolean show = false;
                        // Only type 0 items open the target popup here.
                        if (item.getType() == 0)
                        {
                            show = true;
                        }
                        if (show)
                        {
                            // 打开使用对象选择框
                            useItemMode = true;
                            int s = GameCanvas.partySize + 1;
                            resetList(useTargetState, s, 1);
                            useTargetNames = new String[s];
                            for (int i = 0; i < GameCanvas.partySize; i++)
                            {
                                Hero hero = (Hero) GameCanvas.getActor(GameCanvas.partyIds[i]);
                                useTargetNames[i] = "\u7ed9[" + hero.getName() + "]\u4f7f\u7528";
                            }
                            useTargetNames[useTargetNames.length - 1] = "\u5356\u6389";
                            popupLayout = new int[useTargetNames.length + 1][5];
                            int maxWidth = -1;
                            for (int i = 0; i < useTargetNames.length; i++)
                            {
                                int widthName = Fonts.font.stringWidth(useTargetNames[i]);
                                if (widthName > maxWidth)
                                {
                                    maxWidth = widthName;
                                }
                            }
                            int totalHeight = useTargetNames.length * (Fonts.lineHeight + 1);
                            int columnTopX = 120 - maxWidth / 2;
                            int columnTopY = 160 - totalHeight / 2;
                            for (int i = 0; i < useTargetNames.length; i++)
                            {
                                popupLayout[i][0] = -1;
                                popupLayout[i][1] = columnTopX;
                                popupLayout[i][2] = columnTopY + (Fonts.lineHeight + 1) * i;
                                popupLayout[i][3] = maxWidth;
                                popupLayout[i][4] = Fonts.lineHeight + 1;
                            }
                            int borderX = columnTopX - Fonts.padding;
                            int borderY = columnTopY - Fonts.lineHeight;
                            int borderWidth = maxWidth + Fonts.padding * 2;
                            int borderHeight = totalHeight + Fonts.lineHeight * 2;
                            popupLayout[popupLayout.length - 1][0] = -1;
                            popupLayout[popupLayout.length - 1][1] = borderX;
                            popupLayout[popupLayout.length - 1][2] = borderY;
                            popupLayout[popupLayout.length - 1][3] = borderWidth;
                            popupLayout[popupLayout.length - 1][4] = borderHeight;
                        }
                        else
                        {
                            if (item.getCount() <= 0)
                            {
                                return;
                            }
                            setMessageText("\u6218\u6597\u5916\u4e0d\u53ef\u4f7f\u7528");
                        }
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void drawEquipBag(Graphics g)
    {
        short[][] rects = Layout.getRects((short) 9);
        for (int h = 0; h < 9; h++)
        {
            Layout.drawPart(g, 9, 1 + h);
        }
        // Parts 24 and 27 and the swapped label colours mark the equipment tab as active.
        Layout.drawPart(g, 9, 24);
        Layout.drawPart(g, 9, 27);
        g.setColor(Palette.outlineColor);
        drawTextAt(g, "\u9053\u5177", Layout.getRect((short) 9, (short) 29), 65);
        g.setColor(Palette.activeTabColor);
        drawTextAt(g, "\u88c5\u5907", Layout.getRect((short) 9, (short) 30), 65);
        Layout.draw(g, 9, 10, -1, Palette.frameColor, -1, null, 0, 0);
        Layout.draw(g, 9, 23, Palette.frameColor, -1, -1, null, bagState[0] * 24, 0);
        Layout.draw(g, 9, 28, -1, -1, -1, null, bagState[0] * 24, 0);
        short[][] rowRects = {rects[16], rects[17], rects[18], rects[19], rects[20]};
        short[][] iconRects = {rects[11], rects[12], rects[13], rects[14], rects[15]};
        drawListRows(g, bagState, itemRows, rowRects, iconRects, null);
        int indexItem = bagState[1] * bagState[3];
        for (int i = 0; i < rowRects.length; i++, indexItem++)
        {
            Item item;
            if (indexItem < itemKeys.size()
                && (item = Hero.findItem((String)itemKeys.elementAt(indexItem))).getType() == 1)
            {
                drawTextAt(g, "" + item.getCount(), rowRects[i], 40);
            }
        }
        Layout.drawPart(g, 9, 31);
        Layout.drawLabel(g, GameCanvas.partyHeroes[0].getMoney() + "\u94f6\u4e24", 9, 32, 20, 65280, -1, 0);
        Item item = null;
        if (itemKeys.size() > 0)
        {
            item = Hero.findItem((String)itemKeys.elementAt(listCursorIndex(bagState)));
        }
        g.setColor(16777215);
        if (item != null)
        {
            StringBuffer sb = new StringBuffer();
            sb.append(item.getName());
            sb.append('&');
            Item current = Hero.findItem((String)itemKeys.elementAt(listCursorIndex(bagState)));
            // Here the count line is added for type 0 items.
            if (current.getType() == 0)
            {
                sb.append("\u6570\u91cf:" + current.getCount() + '&');
            }
            sb.append(item.getDesc());
            short[] rect = rects[9];
            // Items worn by any member get an extra marker in front of the text.
            if (hasEquippedItem(current))
            {
                int len = drawWrappedText(g, " \u3010   \u6b64\u7269\u5df2\u88c5\u5907  \u3011 " + sb.toString(),
                    textScroll, rect[0], rect[1], rect[2], rect[3], 20);
                textScroll--;
                if (-textScroll > len)
                {
                    textScroll = rect[3];
                }
            }
            else
            {
                int len = drawWrappedText(g, sb.toString(), textScroll, rect[0], rect[1], rect[2], rect[3], 20);
                textScroll--;
                if (-textScroll > len)
                {
                    textScroll = rect[3];
                }
            }
        }
        else
        {
            g.setColor(16777215);
            drawTextAt(g, "\u7a7a", rects[9], 65);
        }
        if (useItemMode)
        {
            short[][] popupRects = Layout.getRects((short) 14);
            short[][] targetRects = {popupRects[2], popupRects[3], popupRects[4]};
            drawPanel(g, popupRects[1], Palette.outlineColor,
                new int[] {Palette.textColor, Palette.textColor, Palette.textColor},
                false, false, false, false, 0);
            for (int i = 0; i < useTargetNames.length; i++)
            {
                short[] stringRect = targetRects[i];
                if (useTargetState[0] == i)
                {
                    // The selected target is outlined instead of recoloured.
                    g.setColor(10878975);
                    g.drawRect(stringRect[0], stringRect[1], stringRect[2], stringRect[3]);
                }
                g.setColor(16777215);
                drawTextAt(g, useTargetNames[i], stringRect, 65);
            }
        }
        // All three message flags draw the same stored message.
        if (showMessage)
        {
            drawMessage(g);
        }
        if (levelMessageShown)
        {
            drawMessage(g);
        }
        if (equipFailShown)
        {
            drawMessage(g);
        }
    }

    private static void openBagShop()
    {
        // A new state with three rows per page is built each time the shop opens, then sized by
        // buildBagShopRows.
        bagShopState = new byte[8];
        initList(bagShopState, 0, 3, (byte) -1, (byte) 2);
        buildBagShopRows();
        descScrollWait = 0;
        buyPopupOpen = false;
    }

    private static void updateBagShopInput()
    {
        // Tab keys: 260 steps back and 1032 steps forward. Tab 1 opens the equipment bag and tab 0
        // the item bag, replacing this screen.
        if (Input.isPressed(260))
        {
            tabIndex--;
            if (tabIndex < 0)
            {
                tabIndex = 2;
            }
            if (tabIndex == 1)
            {
                popScreenStack();
                pushScreen(114);
            }
            shopListState[1] = 0;
            shopListState[0] = 0;
            Input.clear();
        }
        else if (Input.isPressed(1032))
        {
            tabIndex++;
            if (tabIndex >= 3)
            {
                tabIndex = 0;
            }
            if (tabIndex == 0)
            {
                popScreenStack();
                pushScreen(103);
            }
            Input.clear();
            shopListState[1] = 0;
            shopListState[0] = 0;
        }
        if (buySucceeded)
        {
            if (holdCounter++ > 10 || Input.isPressed(327680))
            {
                // pushScreen(115) reruns openBagShop, which closes the popup, so the flag is set
                // again right after.
                pushScreen(115);
                buyPopupOpen = true;
                buySucceeded = false;
                holdCounter = 0;
            }
            return;
        }
        if (buyPopupOpen)
        {
            if (!Input.isPressed(2) && !Input.isHeld(2))
            {
                if (Input.isPressed(1) || Input.isHeld(1))
                {
                    buyQuantity--;
                    if (buyQuantity < 0)
                    {
                        buyQuantity = 0;
                    }
                }
            }
            else
            {
                buyQuantity++;
                if (buyQuantity > 99)
                {
                    buyQuantity = 99;
                }
            }
            if (Input.isPressed(327680) && buyQuantity > 0)
            {
                int price;
                if (Actor.halfPrice)
                {
                    price = selectedShopItem.getPrice() * buyQuantity / 2;
                }
                else
                {
                    price = selectedShopItem.getPrice() * buyQuantity;
                }
                if (price <= GameCanvas.partyHeroes[0].getMoney())
                {
                    GameCanvas.partyHeroes[0].addMoney(-price);
                    for (int i = 0; i < buyQuantity; i++)
                    {
                        if (selectedShopItem.getType() == 0)
                        {
                            Hero.addItem(Item.createItem(selectedShopItem.getType(),
                                selectedShopItem.getTemplateId()));
                        }
                        else if (selectedShopItem.getType() == 1)
                        {
                            Hero.addStackable(selectedShopItem);
                        }
                    }
                    buyPopupOpen = false;
                    buySucceeded = true;
                }
                else
                {
                    // With too little money the shop is popped and event 38 runs.
                    buySucceeded = false;
                    popScreenStack();
                    GameCanvas.playEvent((byte)38);
                    buyPopupOpen = true;
                    Input.clear();
                }
                Input.clear();
                return;
            }
            if (Input.isPressed(131072))
            {
                buyPopupOpen = false;
                buySucceeded = false;
            }
            return;
        }
        if (Input.isPressed(1) || Input.isPressed(2))
        {
            textScroll = 0;
            descScrollWait = 0;
        }
        int result = handleListInput(bagShopState);
        switch (result)
        {
            case -2:
            {
                Input.clear();
                // Back returns to the tab screen.
                popScreenStack();
                bagOpenedFromMenu = false;
                pushScreen(101);
                break;
            }
            case -1:
            {
                if (shopRows.length > 0)
                {
                    buyQuantity = 0;
                    buyPopupOpen = true;
                    selectedShopItem = shopItems[listCursorIndex(bagShopState)];
                    return;
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    private static void openBattleShop()
    {
        // Rows come from shopTab, which the action menu sets to 10.
        buildShopItemsForTab();
        textScroll = 0;
    }

    private static void updateBattleShopInput()
    {
        // After a purchase, the message holds until confirm or the 12th call. Then
        // returnToActionMenu is set and event 24 runs.
        if (battleBuyDone)
        {
            if (holdCounter++ > 10 || Input.isPressed(327680))
            {
                buyPopupOpen = true;
                returnToActionMenu = true;
                GameCanvas.playEvent((byte)24);
                battleBuyDone = false;
                holdCounter = 0;
            }
            return;
        }
        if (buyPopupOpen)
        {
            if (!Input.isPressed(2) && !Input.isHeld(2))
            {
                if (Input.isPressed(1) || Input.isHeld(1))
                {
                    buyQuantity--;
                    if (buyQuantity < 0)
                    {
                        buyQuantity = 0;
                    }
                }
            }
            else
            {
                buyQuantity++;
                if (buyQuantity > 99)
                {
                    buyQuantity = 99;
                }
            }
            if (Input.isPressed(327680) && buyQuantity > 0)
            {
                int price;
                if (Actor.halfPrice)
                {
                    price = selectedShopItem.getPrice() * buyQuantity / 2;
                }
                else
                {
                    price = selectedShopItem.getPrice() * buyQuantity;
                }
                if (price <= GameCanvas.partyHeroes[0].getMoney())
                {
                    GameCanvas.partyHeroes[0].addMoney(-price);
                    for (int i = 0; i < buyQuantity; i++)
                    {
                        if (selectedShopItem.getType() == 0)
                        {
                            Hero.addItem(Item.createItem(selectedShopItem.getType(),
                                selectedShopItem.getTemplateId()));
                        }
                        else if (selectedShopItem.getType() == 1)
                        {
                            Hero.addStackable(selectedShopItem);
                        }
                    }
                    buyPopupOpen = false;
                    battleBuyDone = true;
                }
                else
                {
                    // With too little money the shop is popped, event 28 runs and battleMoneyFail
                    // is set.
                    popScreenStack();
                    battleBuyDone = false;
                    GameCanvas.playEvent((byte)28);
                    battleMoneyFail = true;
                    Input.clear();
                }
                Input.clear();
                return;
            }
            if (Input.isPressed(131072))
            {
                buyPopupOpen = false;
            }
            return;
        }
        if (Input.isPressed(1) || Input.isPressed(2))
        {
            textScroll = 0;
            descScrollWait = 0;
        }
        int result = handleListInput(shopListState);
        switch (result)
        {
            case -2:
            {
                // Back returns to the action menu and runs event 26.
                popScreenStack();
                pushScreen(120);
                Input.clear();
                GameCanvas.playEvent((byte)26);
                break;
            }
            case -1:
            {
                if (shopRows.length > 0)
                {
                    buyQuantity = 0;
                    buyPopupOpen = true;
                    selectedShopItem = shopItems[listCursorIndex(shopListState)];
                    return;
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    private static void drawBattleShopScreen(Graphics graphics)
    {
        // Draws the shop first, then the popup and the battle purchase message on top.
        drawShopScreen(graphics);
        if (buyPopupOpen)
        {
            drawBuyPopup(graphics);
        }
        if (battleBuyDone)
        {
            drawCenteredMessage(graphics, "\u8d2d\u4e70\u6210\u529f");
        }
    }

    /**
     * 查找可以装备该物品的角色
     *
     * @return {0, 角色id} 可以装备；{-1, 角色id} 等级不够；{-2} 没有匹配的角色
     */
    public static final int[] makeEquipResult(Item item)
    {
        int[] result = new int[2];
        boolean foundEquipableHero = false;
        boolean foundEquipableLevel = false;
        Actor candidate = null;
        // Stops at the first member, in partyHeroes order, whose stats[32] passes canEquip. Later
        // members are not checked, even when this member's level is too low.
        int i = 0;
        while (i < GameCanvas.partySize)
        {
            Actor actor = GameCanvas.partyHeroes[i];
            if (!item.canEquip(actor.stats[32]))
            {
                i++;
                continue;
            }
            foundEquipableHero = true;
            // Level check: the item's attribute 2 must not exceed stats[16], so an item needing 10
            // fits a member at 10.
            if (item.getAttr(2) <= actor.stats[16])
            {
                foundEquipableLevel = true;
            }
            candidate = actor;
            break;
        }
        if (foundEquipableHero && foundEquipableLevel)
        {
            result[0] = 0;
            // descriptor[1] is the id that GameCanvas.getActor expects.
            result[1] = candidate.descriptor[1];
            return result;
        }
        if (!foundEquipableHero)
        {
            // No member matched, and result[1] stays 0.
            result[0] = -2;
            return result;
        }
        if (!foundEquipableLevel)
        {
            result[0] = -1;
            result[1] = candidate.descriptor[1];
            return result;
        }
        return null;
    }

    public static final void drawLayoutTable(Graphics graphics, int type)
    {
        // Draws parts 0 to the end of Layout.parts[type], in order.
        for (int i = 0; i < Layout.parts[type].length; i++)
        {
            Layout.drawPart(graphics, type, i);
        }
    }

    /**
     * 绘制体力条
     */
    public static final void drawHpBar(Graphics g, short[] levelRect, Hero hero)
    {
        // The current value (stats[1]) is clamped to the maximum (stats[2]) and written back to
        // the hero.
        if (hero.stats[1] > hero.stats[2])
        {
            hero.stats[1] = hero.stats[2];
        }
        // The fill width scales current over maximum within the rect's width minus 6. 50 of 200 in
        // an 86-pixel rect gives 20. stats[2] must not be 0.
        int value = hero.stats[1] * (levelRect[2] - 6) / hero.stats[2];
        g.setColor(16159853);
        // Two fills of half the inner height each, stacked in two colours.
        g.fillRect(levelRect[0] + 3, levelRect[1] + 2, value, (levelRect[3] - 4) / 2);
        g.setColor(14498816);
        g.fillRect(levelRect[0] + 3, levelRect[1] + (levelRect[3] - 4) / 2 + 2, value, (levelRect[3] - 4) / 2);
        // Resets the clip to 0, 0, 240, 320.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * 绘制内力条
     */
    public static final void drawMpBar(Graphics g, short[] levelRect, Hero hero)
    {
        // Same scaling as the HP bar, applied to stats[3] over stats[4] and clamped the same way.
        if (hero.stats[3] > hero.stats[4])
        {
            hero.stats[3] = hero.stats[4];
        }
        int value = hero.stats[3] * (levelRect[2] - 6) / hero.stats[4];
        g.setColor(7196662);
        g.fillRect(levelRect[0] + 3, levelRect[1] + 2, value, (levelRect[3] - 4) / 2);
        g.setColor(41437);
        g.fillRect(levelRect[0] + 3, levelRect[1] + (levelRect[3] - 4) / 2 + 2, value, (levelRect[3] - 4) / 2);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * 绘制经验条
     */
    public static final void drawExpBar(Graphics g, short[] levelRect, Hero hero)
    {
        // stats[31] over stats[11], scaled like the HP bar but without clamping; stats[11] must
        // not be 0.
        int value = hero.stats[31] * (levelRect[2] - 6) / hero.stats[11];
        g.setColor(7206571);
        g.fillRect(levelRect[0] + 3, levelRect[1] + 2, value, (levelRect[3] - 4) / 2);
        g.setColor(52826);
        g.fillRect(levelRect[0] + 3, levelRect[1] + (levelRect[3] - 4) / 2 + 2, value, (levelRect[3] - 4) / 2);
    }
}
