/*
 * Keeps side-menu flags in one shared BundleStore instance. Each getter returns its stored value
 * once and then removes it, so later calls see the default until a setter writes again.
 */
package com.quatefen.open;

import agreement.BundleStore;
import com.quatefen.open.view.sidemenu.MenuPosition;

public class SideMenuPreferences extends BundleStore {

    public MenuPosition getSideMenuType() {
        if (super.hasKey("show_side_menu_type")) {
            int i_type = super.readInt("show_side_menu_type");
            MenuPosition item = MenuPosition.valueOfSelf(i_type);
            super.take("show_side_menu_type");
            return item;
        }
        return null;
    }

    public boolean isSideMenuShown() {
        if (super.hasKey("show_side_menu")) {
            boolean is = super.readBoolean("show_side_menu");
            super.take("show_side_menu");
            return is;
        }
        return false;
    }

    /**
     * Also sets show_side_menu to true. A null menuType throws NullPointerException before
     * anything is written.
     */
    public void setSideMenuType(MenuPosition menuType) {
        super.setInt("show_side_menu_type", menuType.value());
        this.enableSideMenu();
    }


    private SideMenuPreferences() {
        //入れ子インスタンス化でインスタンスを保持するため、Singletonにするためコンストラクタで何もしない
    }

    //入れ子版Singleton
    public static SideMenuPreferences getInstance() {
        return SideMenuPreferences.Holder.instance;
    }

    //入れ子Singletonの中核となる内部クラス
    private static class Holder {
        /**
         * Created on the first getInstance call; class initialization ensures only one instance is
         * built.
         */
        private static final SideMenuPreferences instance = new SideMenuPreferences();
    }

    public void enableSideMenu() {
        super.setBoolean("show_side_menu", true);
    }
}
