package app.account.entity;

import com.quatefen.sdk_db.auth.AccountDataDao;

import app.dao.BaseModel;
import app.dao.annotation.DaoBinding;

/**
 * One row of the accounts table joined with one of its cooperation_services rows (read only).
 */
@DaoBinding(daoClass = AccountDataDao.class)
public class AccountData extends BaseModel<AccountData> {
    public String account;
    public Boolean syncable;
    public String type;
    public String authnId;
    public String credential;
    public String scope;
}
