package norvora.util.security;

import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

/**
 * Stands for LoginBean in its TransactionInfo: like the bean, it manages its own transactions.
 */
@TransactionManagement(TransactionManagementType.BEAN)
class LoginBeanTransaction {
}
