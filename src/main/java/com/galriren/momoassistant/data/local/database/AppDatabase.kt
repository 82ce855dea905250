/*
 * Defines the Room database stored in tga_momo.db: the entity classes that form its schema, one
 * abstract accessor per DAO for Room to implement, and a factory that opens the file and upgrades
 * older schemas. Callers reach the DAOs only through an instance returned by create. The version
 * number and the migration chain must move together. Raising version without registering a step
 * from the previous number makes opening fail on devices that already hold the file.
 */
package com.galriren.momoassistant.data.local.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.galriren.momoassistant.data.local.dao.BalanceSnapshotDao
import com.galriren.momoassistant.data.local.dao.ContactDao
import com.galriren.momoassistant.data.local.dao.DeviceOwnerDao
import com.galriren.momoassistant.data.local.dao.DiagnosticTraceDao
import com.galriren.momoassistant.data.local.dao.ExecutionRecordDao
import com.galriren.momoassistant.data.local.dao.FundsReservationDao
import com.galriren.momoassistant.data.local.dao.IncomingTransferEventDao
import com.galriren.momoassistant.data.local.dao.NetworkProfileDao
import com.galriren.momoassistant.data.local.dao.OrganizationDao
import com.galriren.momoassistant.data.local.dao.ProcessedExecutionJobDao
import com.galriren.momoassistant.data.local.dao.RuntimeDeviceDao
import com.galriren.momoassistant.data.local.dao.SimNetworkAssociationDao
import com.galriren.momoassistant.data.local.dao.StationDao
import com.galriren.momoassistant.data.local.dao.ToolHistoryDao
import com.galriren.momoassistant.data.local.dao.TransactionDao
import com.galriren.momoassistant.data.local.dao.TransactionReportDao
import com.galriren.momoassistant.data.local.dao.UserDao
import com.galriren.momoassistant.data.local.dao.UssdFlowConfigDao
import com.galriren.momoassistant.data.local.dao.security.AgentAccessPinDao
import com.galriren.momoassistant.data.local.dao.security.AgentPermissionDao
import com.galriren.momoassistant.data.local.dao.security.DeviceTrustHistoryDao
import com.galriren.momoassistant.data.local.dao.security.PinVaultDao
import com.galriren.momoassistant.data.local.dao.security.SimCertificationHistoryDao
import com.galriren.momoassistant.data.local.dao.security.SimSwapDao
import com.galriren.momoassistant.data.local.dao.security.TrustedSimDao
import com.galriren.momoassistant.data.local.entity.*
import com.galriren.momoassistant.data.local.entity.security.*

@Database(
    entities = [
        DeviceEntity::class,
        TransactionEntity::class,
        OrganizationEntity::class,
        StationEntity::class,
        UserEntity::class,
        TransactionReportEntity::class,
        ContactEntity::class,
        IncomingTransferEventEntity::class,
        ExecutionRecordEntity::class,
        DiagnosticTraceEntity::class,
        ProcessedExecutionJobEntity::class,
        ToolHistoryEntity::class,
        UssdFlowConfigEntity::class,
        SimNetworkAssociationEntity::class,
        AgentAccessPinEntity::class,
        DeviceOwnerEntity::class,
        TrustedSimEntity::class,
        SimSwapEntity::class,
        AgentPermissionEntity::class,
        SimCertificationHistoryEntity::class,
        PinVaultEntity::class,
        DeviceTrustHistoryEntity::class,
        BalanceSnapshotEntity::class,
        FundsReservationEntity::class,
        NetworkProfileEntity::class
    ],
    version = 41,
    exportSchema = false
)
/**
 * Each class listed in entities becomes a table. Any change to their columns, indices or foreign
 * keys needs version raised and a matching migration added in create. With exportSchema false no
 * schema file is written at build time, so migration SQL cannot be checked against an exported
 * schema.
 */
abstract class AppDatabase : RoomDatabase() {
    // Room's generated subclass supplies each accessor, which returns a DAO bound to this database
    // instance.
    abstract fun runtimeDeviceDao(): RuntimeDeviceDao
    abstract fun transactionDao(): TransactionDao
    abstract fun balanceSnapshotDao(): BalanceSnapshotDao
    abstract fun organizationDao(): OrganizationDao
    abstract fun stationDao(): StationDao
    abstract fun userDao(): UserDao
    abstract fun transactionReportDao(): TransactionReportDao
    abstract fun contactDao(): ContactDao
    abstract fun incomingTransferEventDao(): IncomingTransferEventDao
    abstract fun executionRecordDao(): ExecutionRecordDao
    abstract fun diagnosticTraceDao(): DiagnosticTraceDao
    abstract fun processedExecutionJobDao(): ProcessedExecutionJobDao
    abstract fun toolHistoryDao(): ToolHistoryDao
    abstract fun ussdFlowConfigDao(): UssdFlowConfigDao
    abstract fun simNetworkAssociationDao(): SimNetworkAssociationDao
    abstract fun agentAccessPinDao(): AgentAccessPinDao
    abstract fun deviceOwnerDao(): DeviceOwnerDao
    abstract fun trustedSimDao(): TrustedSimDao
    abstract fun simSwapDao(): SimSwapDao
    abstract fun agentPermissionDao(): AgentPermissionDao
    abstract fun simCertificationHistoryDao(): SimCertificationHistoryDao
    abstract fun pinVaultDao(): PinVaultDao
    abstract fun deviceTrustHistoryDao(): DeviceTrustHistoryDao
    abstract fun fundsReservationDao(): FundsReservationDao
    abstract fun networkProfileDao(): NetworkProfileDao

    companion object {
        /**
         * Builds a new database object on every call, each with its own connections and change
         * tracking. Callers should create one and share it, because writes through one instance
         * would not refresh Flows observed through another.
         */
        fun create(context: Context): AppDatabase {
            // The application context keeps the database from holding an Activity alive. Room runs
            // the registered steps in order from the version on disk up to 41, so a file at
            // version 5 runs 5 to 6 through 40 to 41 while opening. No destructive fallback is
            // set, so if no chain of steps reaches 41, opening throws instead of wiping data.
            return Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "tga_momo.db"
            )
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7,
                    MIGRATION_7_8,
                    MIGRATION_8_9,
                    MIGRATION_9_10,
                    MIGRATION_10_11,
                    MIGRATION_11_12,
                    MIGRATION_12_13,
                    MIGRATION_13_14,
                    MIGRATION_14_15,
                    MIGRATION_15_16,
                    MIGRATION_16_17,
                    MIGRATION_17_18,
                    MIGRATION_18_19,
                    MIGRATION_19_20,
                    MIGRATION_20_21,
                    MIGRATION_21_22,
                    MIGRATION_22_23,
                    MIGRATION_23_24,
                    MIGRATION_24_25,
                    MIGRATION_25_26,
                    MIGRATION_26_27,
                    MIGRATION_27_28,
                    MIGRATION_28_29,
                    MIGRATION_29_30,
                    MIGRATION_30_31,
                    MIGRATION_31_32,
                    MIGRATION_32_33,
                    MIGRATION_33_34,
                    MIGRATION_34_35,
                    MIGRATION_35_36,
                    MIGRATION_36_37,
                    MIGRATION_37_38,
                    MIGRATION_38_39,
                    MIGRATION_39_40,
                    MIGRATION_40_41
                )
                .build()
        }
    }
}
